/*
 * Parses the remote config reply into the three static label-to-code maps of MockSettingsFragment,
 * then fills that fragment's spinners. If any step fails, including a null reply from a failed
 * request, built-in tables are parsed instead, and populateSpinners runs after either path.
 */
package com.qq.e.union.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoadCallback implements NetworkRequestTask.ResultCallback {
    public final MockSettingsFragment fragment;

    public ConfigLoadCallback(MockSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(String result) {
        try {
            // A null or malformed result makes this throw. A missing data, config, pt or android
            // object makes the chained opt calls throw NullPointerException. Both land in the
            // catch below.
            JSONObject json = new JSONObject(result);
            JSONObject configObj = json.optJSONObject("data").optJSONObject("config");
            MockSettingsFragment.ptTypes = MockSettingsFragment.parseTypeMap(fragment, configObj.optJSONObject("pt").optJSONObject("android"));
            MockSettingsFragment.crtSizeTypes = MockSettingsFragment.parseTypeMap(fragment, configObj.optJSONObject("crtsize"));
            MockSettingsFragment.scenesTypes = MockSettingsFragment.parseTypeMap(fragment, configObj.optJSONObject("scenes"));
        } catch (Exception e) {
            try {
                MockSettingsFragment.ptTypes = MockSettingsFragment.parseTypeMap(fragment,new JSONObject("{\"不限\":10,\"应用直达\":121,\"下载\":12,\"落地页\":1000,\"微信小游戏\":46}"));
                MockSettingsFragment.crtSizeTypes = MockSettingsFragment.parseTypeMap(fragment, new JSONObject("{\"竖版大图\":0,\"横版大图\":1,\"竖版视频\":2,\"横版视频\":3,\"三小图\":4,\"20:3(只支持自渲染)\":5,\"不限\":100}"));
                MockSettingsFragment.scenesTypes = MockSettingsFragment.parseTypeMap(fragment, new JSONObject("{\"不限\":0,\"激励\":1}"));
            } catch (JSONException ignored) {}
            e.printStackTrace();
        }

        fragment.populateSpinners();
    }
}
