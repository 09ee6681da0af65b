// Stand-in for the host app's ad SDK, not the SDK itself: the version facts the tools read, set
// by the host or a test.
package com.qq.e.comm.managers.status;

public class SDKStatus {
    public static String sdkVersion;
    public static int pluginVersion;

    /**
     * Null until a host or test sets sdkVersion, unlike the real SDKStatus, which reports its own
     * version.
     */
    public static String getSDKVersion() {
        return sdkVersion;
    }

    public static int getPluginVersion() {
        return pluginVersion;
    }
}
