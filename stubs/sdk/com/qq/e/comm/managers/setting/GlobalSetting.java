// Stand-in for the host app's ad SDK, not the SDK itself: the privacy settings the tools read,
// set by the host or a test.
package com.qq.e.comm.managers.setting;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GlobalSetting {
    public static JSONObject settings = new JSONObject();
    public static Integer personalizedState;
    public static Map<String, String> extraUserData = new HashMap<>();
    public static boolean agreePrivacyStrategy = true;

    public static JSONObject getSettings() {
        return settings;
    }

    public static Integer getPersonalizedState() {
        return personalizedState;
    }

    public static Map<String, String> getExtraUserData() {
        return extraUserData;
    }

    public static boolean isAgreePrivacyStrategy() {
        return agreePrivacyStrategy;
    }
}
