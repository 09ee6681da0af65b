package com.qq.e.union.tools;

import android.view.View;

import org.json.JSONObject;

public class LogUploadCallback implements UploadCallback {
    public final UploadDialogHandler context;

    public LogUploadCallback(UploadDialogHandler context) {
        this.context = context;
    }

    @Override
    public void onResult(String response) {
        // Clear the uploading state and hide the progress view before any branch, so the null,
        // parse-failure and server-reply paths all leave the screen idle.
        LogUploadFragment.setUploadingState(context.outer.fragment, false);
        context.outer.fragment.progressView.setVisibility(View.GONE);
        // A null response means the upload itself failed; nothing is parsed.
        if (response == null) {
            context.outer.fragment.statusText.setText(R.string.msg_log_upload_error);
            return;
        }
        try {
            JSONObject result = new JSONObject(response);
            System.out.println(result);
            // Local files are deleted only when "ret" is 0. org.json's optInt also gives 0 when
            // "ret" is missing.
            if (result.optInt("ret") == 0) {
                context.outer.fragment.statusText.setText("日志上传成功，id为：" + result.optString("log_id"));
                // remove the local log files once the upload succeeded
                LogUploadTask task = context.task;
                if (task.logFile.exists()) {
                    task.logFile.delete();
                }
                if (task.archiveFile.exists()) {
                    task.archiveFile.delete();
                }
            }
        } catch (Exception e) {
            // A reply that is not valid JSON shows the same error as a null response.
            context.outer.fragment.statusText.setText(R.string.msg_log_upload_error);
        }
    }
}
