/*
 * Runs the tools once with real drawing on a 360 by 900 dp xhdpi screen and writes a PNG for each
 * screen. It visits the basic info, mock and config check tabs, then the feedback screen.
 */
package com.qq.e.union.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.status.SDKStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import toolsapi.ToolsApiServer;

/**
 * The start: opens the tools as a host app does (SDK initialised, tools API stand-in up) and
 * saves what each screen shows under target/screens/. Not part of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp-xhdpi")
public class ToolsStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The local server must be up before the activity opens, since the info and mock tabs
        // request data as soon as they show.
        ToolsApiServer.start();
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        SDKStatus.sdkVersion = "4.600";
        SDKStatus.pluginVersion = 1430;
        GDTAdSdk.init(app, "1110000001");

        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        LogUploadFragment info = TestSupport.tab(tools, 0, LogUploadFragment.class);
        // Waits for media info to arrive so the capture shows the loaded rows rather than a
        // spinner.
        TestSupport.await(() -> info.mediaProgressBar.getVisibility() == View.GONE);
        info.getView().findViewById(R.id.header_icon).performClick();
        info.getView().findViewById(R.id.media_icon).performClick();
        save(tools, "1-basic-info");
        MockSettingsFragment mock = TestSupport.tab(tools, 1, MockSettingsFragment.class);
        // The mock tab is captured only once its type spinner has appeared.
        TestSupport.await(() -> mock.adTypeSpinner.getVisibility() == View.VISIBLE);
        save(tools, "2-mock-settings");
        TestSupport.tab(tools, 2, ConfigCheckFragment.class);
        save(tools, "3-config-check");

        tools.findViewById(R.id.gdt_feedback_btn).performClick();
        // Robolectric only records the started intent, so the feedback screen is built from that
        // intent in order to capture it.
        Intent feedback = shadowOf(tools).getNextStartedActivity();
        save(Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get(), "4-feedback");
        ToolsApiServer.stop();
    }

    private static void save(Activity activity, String name) throws Exception {
        // Idling first lets pending layout and posted work finish before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the screen qualifiers determine.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
