/*
 * Pairs a log upload fragment with its upload task and registers as that task's upload listener,
 * holding both as final references.
 */
package com.qq.e.union.tools;

/**
 * Links one log upload to the fragment that started it and to its task.
 */
public class UploadDialogHandler implements LogUploadTask.UploadListener {
    public final LogUploadFragment fragment;
    public final LogUploadTask task;

    public UploadDialogHandler(LogUploadFragment fragment, LogUploadTask task) {
        this.fragment = fragment;
        this.task = task;
    }
}
