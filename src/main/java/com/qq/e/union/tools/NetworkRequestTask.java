/*
 * Performs one HTTP request off the UI thread and hands the body to callback on the UI thread.
 * Arguments are positional: url, method, header map, form JSON and a file path. A POST with an
 * existing file goes out as multipart form data holding each form field and the file. A POST
 * without a file sends the form JSON as the body, and a GET sends no body. The result is the
 * response body for status 200 and null otherwise.
 */
package com.qq.e.union.tools;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class NetworkRequestTask extends AsyncTask<Object, Void, String> {
    public ResultCallback callback;


    @Override
    public String doInBackground(Object... params) {
        String url = null;
        String method = "GET";
        Map<String, String> headers = null;
        JSONObject formData = null;
        File fileData = null;
        // 参数缺失或类型不符时，其余参数保留默认值
        try {
            // Assignments happen in order, so a failure keeps the values already set. A
            // four-argument call throws at params[4], leaving url, method, headers and formData
            // set and fileData null.
            url = params[0] != null ? params[0].toString() : null;
            method = params[1] != null ? params[1].toString() : "GET";
            headers = params[2] != null ? (Map<String, String>) params[2] : new HashMap<>();
            formData = params[3] != null ? (JSONObject) params[3] : null;
            fileData = params[4] != null ? new File(params[4].toString()) : null;
        } catch (Exception e) {
        }

        try {
            // 如果url为空，则直接返回
            if (TextUtils.isEmpty(url)) {
                return null;
            }

            // 如果是无效的method，则设置为默认method
            if (!"GET".equals(method) && !"POST".equals(method)) {
                // For example PUT or a lower-case post becomes GET.
                method = "GET";
            }

            // 将url转换成URL对象
            URL urlObject = new URL(url);

            //打开连接
            HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setRequestMethod(method);
            // Both waits are 15000 ms, that is 15 seconds.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // 添加header
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> item : headers.entrySet()) {
                    urlConnection.addRequestProperty(item.getKey(), item.getValue());
                }
            }

            // 处理上传文件
            if (method.equals("POST")) {
                // Output is enabled for every POST, even one that sends no body.
                urlConnection.setDoOutput(true);
                if (fileData != null && fileData.exists()) {

                    //日志文件提交
                    String uuid = UUID.randomUUID().toString();
                    urlConnection.addRequestProperty("content-Type", "multipart/form-data; boundary=" + uuid);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                    // 写入表单数据
                    if (formData != null) {
                        Iterator<String> keys = formData.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            writer.write("--" + uuid + "\r\n");
                            writer.write("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n");
                            writer.write("\r\n");
                            // optString turns a nested object into its JSON text, so a params
                            // object goes out as one JSON string field.
                            writer.write(formData.optString(key));
                            writer.write("\r\n");
                        }
                    }

                    //写入文件
                    writer.write("--" + uuid + "\r\n");
                    writer.write("Content-Disposition: form-data; name=\"file\";filename=\"" + fileData.getName() + "\"" + "\r\n");
                    writer.write("\r\n");
                    // FileReader decodes with the platform default charset while the writer
                    // re-encodes as UTF-8. The loop copies 1024 chars at a time and stops when
                    // read returns -1 at end of file.
                    FileReader reader = new FileReader(fileData);
                    char[] buf = new char[1024];
                    int count;
                    do {
                        count = reader.read(buf);
                        if (count > 0) {
                            writer.write(buf, 0, count);
                        }
                    } while (count > 0);
                    reader.close();

                    //添加结尾数据
                    writer.write("\r\n");
                    // The closing boundary ends with two extra dashes, marking the end of the
                    // multipart body.
                    writer.write("--" + uuid + "--" + "\r\n");
                    writer.close();
                } else {
                    //表单提交
                    if (formData != null) {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                        writer.write(formData.toString());
                        writer.close();
                    }
                }
            }

            //连接
            urlConnection.connect();

            //处理返回值
            if (urlConnection.getResponseCode() == 200) {
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(in);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                in.close();
                return stringBuilder.toString();
            }
        } catch (IOException e) {
            // Only IOException is caught here, which covers a malformed URL and timeouts; the
            // method then returns null.
            Log.e("NetworkRequestAsyncTask", "请求错误", e);
        }

        return null;
    }

    @Override
    public void onPostExecute(String result) {
        Log.d("NetworkRequestAsyncTask", "result: " + result);
        // callback is optional; with none set the result is only logged.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public interface ResultCallback {
        void onResult(String result);
    }
}
