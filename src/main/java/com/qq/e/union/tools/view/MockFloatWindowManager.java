/*
 * Keeps a single red text badge on the decor view of whichever screen is resumed, as long as mock
 * mode is on and hiding is not requested. The singleton hooks itself into the running
 * application's activity lifecycle callbacks, and resume and pause events move resumedActivity.
 * Every state change (changeState, needHide, resume, pause) goes through update, which tears the
 * badge down and rebuilds it from mockOn, hidden and resumedActivity.
 */
package com.qq.e.union.tools.view;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows a "mock中" badge on the resumed screen's window while a mock is applied and no tools
 * screen is in front.
 */
public class MockFloatWindowManager implements Application.ActivityLifecycleCallbacks {

    private static MockFloatWindowManager instance;

    private Application application;
    private Activity resumedActivity;
    private TextView badge;
    private boolean mockOn;
    private boolean hidden;

    /**
     * register runs on every call, not just the first, so a process whose application object has
     * changed gets the callbacks hooked again; for an unchanged application it does nothing.
     */
    public static synchronized MockFloatWindowManager getInstance() {
        if (instance == null) {
            instance = new MockFloatWindowManager();
        }
        instance.register();
        return instance;
    }

    public void changeState(boolean mockOn) {
        this.mockOn = mockOn;
        update();
    }

    public void needHide(boolean hidden) {
        this.hidden = hidden;
        update();
    }

    // The application is taken from the running process, so the callbacks follow every screen.
    private void register() {
        try {
            Application current = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (current != null && current != application) {
                application = current;
                // The recorded screen belongs to the previous application, so no badge is placed
                // until the next resume event.
                resumedActivity = null;
                current.registerActivityLifecycleCallbacks(this);
            }
        } catch (Exception e) {
            // A reflection failure is only logged; the previous application and its callbacks stay
            // as they were.
            e.printStackTrace();
        }
    }

    private void update() {
        // Removing first keeps at most one badge in existence, and also clears it when the flags
        // below say to show nothing.
        if (badge != null && badge.getParent() != null) {
            ((ViewGroup) badge.getParent()).removeView(badge);
        }
        if (!mockOn || hidden || resumedActivity == null) {
            return;
        }
        // A fresh view is built each time on the current screen's context, since the old one may
        // belong to a paused screen.
        badge = new TextView(resumedActivity);
        badge.setText("mock中");
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(0xffe53935);
        badge.setPadding(16, 8, 16, 8);
        ((ViewGroup) resumedActivity.getWindow().getDecorView()).addView(badge,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
        update();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the recorded screen counts; a pause from any other screen leaves the badge where it
        // is.
        if (activity == resumedActivity) {
            resumedActivity = null;
            update();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
