/*
 * Off the UI thread, merges the log files at the given path plus A and B suffixes into one
 * timestamped file. Back on the UI thread, it either uploads that file through NetworkRequestTask,
 * with LogUploadCallback taking the reply, or tells the user no log exists. listener must be an
 * UploadDialogHandler, whose fragment supplies the views and description used here.
 */
package com.qq.e.union.tools;

import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploadTask extends AsyncTask<String, Void, File> {
    public UploadListener listener;
    public File cacheFileA;
    public File cacheFileB;
    public File mergedLogFile;

    @Override
    public File doInBackground(String... strings) {
        String logPath = strings[0];
        cacheFileA = new File(logPath + "A");
        cacheFileB = new File(logPath + "B");
        if (cacheFileA.exists() || cacheFileB.exists()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.CHINA);
            // The merged file sits beside the sources, named by the path plus the current time in
            // yyyy-MM-dd_HH:mm:ss form.
            mergedLogFile = new File(logPath + simpleDateFormat.format(new Date()));
            // Writes the older file first so the merged log is chronological: A modified at 100
            // and B at 200 gives A then B. A file that does not exist reports lastModified 0 and
            // so sorts first.
            if (cacheFileA.lastModified() < cacheFileB.lastModified()) {
                FileUtil.writeStringToFile(mergedLogFile, FileUtil.readStringFromFile(cacheFileA), true);
                FileUtil.writeStringToFile(mergedLogFile, FileUtil.readStringFromFile(cacheFileB), true);
            } else {
                FileUtil.writeStringToFile(mergedLogFile, FileUtil.readStringFromFile(cacheFileB), true);
                FileUtil.writeStringToFile(mergedLogFile, FileUtil.readStringFromFile(cacheFileA), true);
            }
            return mergedLogFile;
        }

        return null;
    }

    @Override
    public void onPostExecute(File file) {
        super.onPostExecute(file);

        UploadDialogHandler uploadListener = (UploadDialogHandler) listener;
        if (file != null) {
            uploadListener.fragment.logProgressBar.setVisibility(View.VISIBLE);
            uploadListener.fragment.logIdView.setText("");

            NetworkRequestTask networkRequestTask = new NetworkRequestTask();
            networkRequestTask.callback = new LogUploadCallback(uploadListener);
            JSONObject formData = new JSONObject();
            try {
                JSONObject params = new JSONObject();
                params.put("c_os", "android");
                params.put("c_pkgname", Objects.requireNonNull(uploadListener.fragment.getContext()).getPackageName());
                params.put("appid", PrefsHelper.getString("appId"));
                params.put("desc", uploadListener.fragment.logDesc.getText().toString());
                formData.put("params", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The File goes in as the fifth argument, which NetworkRequestTask rebuilds into a
            // File from its path. The null headers become an empty map there.
            networkRequestTask.execute("https://union.eff.qq.com/v2/uploadfile/", "POST", null, formData, file);
        } else {
            // Resets the fragment's uploading flag, since no request was started.
            uploadListener.fragment.uploading = false;
            uploadListener.fragment.logIdView.setText("日志文件不存在，请抓取日志后重试！");
        }
    }

    public interface UploadListener {

    }
}
