package com.qq.e.union.tools;

import android.view.View;

import org.json.JSONObject;

public class LogUploadCallback implements NetworkRequestTask.ResultCallback {
    public final UploadDialogHandler handler;

    public LogUploadCallback(UploadDialogHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResult(String response) {
        // Clear the uploading state and hide the progress view before any branch, so the null,
        // parse-failure and server-reply paths all leave the screen idle.
        handler.fragment.uploading = false;
        handler.fragment.logProgressBar.setVisibility(View.GONE);
        // A null response means the upload itself failed; nothing is parsed.
        if (response == null) {
            handler.fragment.logIdView.setText(R.string.msg_log_upload_error);
            return;
        }
        try {
            JSONObject result = new JSONObject(response);
            System.out.println(result);
            // Local files are deleted only when "ret" is 0; any other ret shows the upload error.
            // org.json's optInt also gives 0 when "ret" is missing.
            if (result.optInt("ret") == 0) {
                handler.fragment.logIdView.setText("日志上传成功，id为：" + result.optString("log_id"));
                // remove the local log files once the upload succeeded
                LogUploadTask task = handler.task;
                if (task.cacheFileA.exists()) {
                    task.cacheFileA.delete();
                }
                if (task.cacheFileB.exists()) {
                    task.cacheFileB.delete();
                }
            } else {
                handler.fragment.logIdView.setText(R.string.msg_log_upload_error);
            }
        } catch (Exception e) {
            // A reply that is not valid JSON shows the same error as a null response.
            handler.fragment.logIdView.setText(R.string.msg_log_upload_error);
        }
    }
}
