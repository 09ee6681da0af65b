/*
 * Collects a star rating and free text and posts them as JSON, with the package name and the
 * stored app id, to a feedback endpoint, then shows the server's reply as a toast. The submitting
 * field is raised just before the request starts and cleared first thing in its callback, so a
 * second tap in between is refused. Resume and pause both ask the float window manager to hide.
 */
package com.qq.e.union.tools;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.qq.e.union.tools.view.MockFloatWindowManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    public boolean submitting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        findViewById(R.id.gdt_back).setOnClickListener(v -> finish());
        EditText feedbackEdit = findViewById(R.id.gdt_feedback_edit);
        // The edit text is looked up once here and handed to every submit tap.
        findViewById(R.id.gdt_submit).setOnClickListener(v -> submitFeedback(feedbackEdit, v));
    }

    private void submitFeedback(EditText feedbackEdit, View v) {
        if (feedbackEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "请输入反馈内容后再提交！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Rejects a tap while a request is running; the flag is raised when the request starts
        // and cleared when its response arrives.
        if (submitting) {
            Toast.makeText(this, "反馈中，请勿重复提交！", Toast.LENGTH_SHORT).show();
            return;
        }

        RatingBar ratingBar = findViewById(R.id.rating_bar);
        float star = ratingBar.getRating();
        // The text is sent untrimmed; the trim above only decides whether it counts as blank, so "
        // hi " passes and goes out with its spaces.
        String feedback = feedbackEdit.getText().toString();

        NetworkRequestTask task = new NetworkRequestTask();
        Map<String, String> header = new HashMap<>();
        header.put("content-type", "application/json");

        String url = "https://tools-api.example/v2/add/qa";
        JSONObject body = new JSONObject();
        try {
            body.put("c_os", "android");
            body.put("c_pkgname", getPackageName());
            // ToolsActivity stores "null" here when no app id could be read.
            body.put("appid", PrefsHelper.getString("appId"));
            body.put("star", star);
            body.put("qa_desc", feedback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        task.callback = result -> {
            // Cleared before any check, so an empty or unparsable reply still allows a new
            // submission.
            submitting = false;
            if (TextUtils.isEmpty(result)) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // optInt yields 0 for a missing key, so a reply without "ret" is shown as success
                // with its "data" text, which may be empty.
                if (jsonObject.optInt("ret") == 0) {
                    Toast.makeText(this, jsonObject.optString("data"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.msg_feedback_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.msg_feedback_error, Toast.LENGTH_SHORT).show();
            }
        };
        submitting = true;
        task.execute(url, "POST", header, body);
    }

    @Override
    public void onResume() {
        super.onResume();
        MockFloatWindowManager.getInstance().needHide(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        MockFloatWindowManager.getInstance().needHide(true);
    }
}
