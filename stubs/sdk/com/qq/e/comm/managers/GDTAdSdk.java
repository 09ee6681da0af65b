// Stand-in for the host app's ad SDK, not the SDK itself: only what the tools read, plus the
// init call a host app makes.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {
    private static final GDTAdSdk manager = new GDTAdSdk();

    // The tools read every declared field: one boolean init flag and one String app id.
    private boolean initialized;
    private String appId;

    /**
     * The context is ignored and nothing starts; only the app id and the flag are stored, whereas
     * the real GDTAdSdk uses the context to set the SDK up.
     */
    public static void init(Context context, String appId) {
        manager.appId = appId;
        manager.initialized = true;
    }

    public static GDTAdSdk getGDTAdManger() {
        return manager;
    }
}
