/*
 * Robolectric tests of the mock tab, page 1 of ToolsActivity. Confirming stores the chosen ad
 * type, scene and fullscreen flag in PrefsHelper and clears the adnet cache directory. Cancelling
 * removes every stored key and resets the widgets, and a reopened screen restores the saved
 * choices. The mock badge follows whichever screen is in front while mock is on.
 */
package com.qq.e.union.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MockSettingsTest {

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    /**
     * The type spinner stays hidden until the ad type list has loaded, by request or from the
     * built-in lists, so callers wait for it to show.
     */
    static MockSettingsFragment mockTab(ToolsActivity activity) {
        MockSettingsFragment fragment = TestSupport.tab(activity, 1, MockSettingsFragment.class);
        TestSupport.await(() -> fragment.adTypeSpinner.getVisibility() == View.VISIBLE);
        return fragment;
    }

    @Test
    public void confirmStoresChoicesAndCancelRemovesThem() {
        File adnet = RuntimeEnvironment.getApplication().getDir("adnet", Context.MODE_PRIVATE);
        // A file in the adnet directory that confirm is expected to wipe together with the
        // directory itself.
        FileUtil.writeStringToFile(new File(adnet, "cache"), "x", false);
        MockSettingsFragment fragment = mockTab(Robolectric.buildActivity(ToolsActivity.class).setup().get());
        // The request fails without a server, so the built-in lists are shown.
        assertEquals(5, fragment.adTypeSpinner.getCount());
        assertEquals(View.GONE, fragment.ptProgressBar.getVisibility());

        fragment.adTypeSpinner.setSelection(2);
        fragment.scenesSpinner.setSelection(1);
        fragment.fullscreenCheckBox.performClick();
        // selectedPt is set from the spinner's selection callback, which only runs once the main
        // looper is drained.
        TestSupport.await(() -> "下载".equals(fragment.selectedPt));
        assertEquals(2, fragment.adTypeAdapter.selectedPosition);
        fragment.getView().findViewById(R.id.confirm).performClick();
        assertEquals("mock成功！", ShadowToast.getTextOfLatestToast());
        // Position 2 of the built-in type list is stored as code 12 along with its text, and scene
        // position 1 as code 1 along with its text.
        assertEquals(12, PrefsHelper.prefs.getInt("pt", -1));
        assertEquals("下载", PrefsHelper.getString("ptStr"));
        assertEquals(1, PrefsHelper.prefs.getInt("scenes", -1));
        assertEquals("竖版大图", PrefsHelper.getString("csStr"));
        assertEquals(1, PrefsHelper.prefs.getInt("ifs", -1));
        assertFalse(adnet.exists());

        // A second activity in the same process reads the stored codes back and selects the
        // matching positions.
        MockSettingsFragment restored = mockTab(Robolectric.buildActivity(ToolsActivity.class).setup().get());
        assertEquals(2, restored.adTypeSpinner.getSelectedItemPosition());
        assertEquals(1, restored.scenesSpinner.getSelectedItemPosition());
        assertTrue(restored.fullscreenCheckBox.isChecked());

        restored.getView().findViewById(R.id.cancel).performClick();
        assertEquals("取消mock成功！", ShadowToast.getTextOfLatestToast());
        for (String key : new String[]{"pt", "cs", "scenes", "ptStr", "csStr", "scenesStr", "ifs"}) {
            assertFalse(key, PrefsHelper.prefs.contains(key));
        }
        assertEquals(0, restored.adTypeSpinner.getSelectedItemPosition());
        assertFalse(restored.fullscreenCheckBox.isChecked());

        // After cancel the checkbox still writes its flag on its own, without a new confirm.
        restored.fullscreenCheckBox.performClick();
        assertEquals(1, PrefsHelper.prefs.getInt("ifs", -1));
    }

    @Test
    public void parseTypeMapKeepsOrderAndReadsNumbersGivenAsText() throws Exception {
        Map<String, Integer> map = MockSettingsFragment.parseTypeMap(new MockSettingsFragment(),
                new JSONObject("{\"b\":\"12\",\"a\":3}"));
        // Keys come back in the JSON's own order, and the text value 12 is parsed to the number
        // 12.
        assertEquals(Arrays.asList("b", "a"), new ArrayList<>(map.keySet()));
        assertEquals(Integer.valueOf(12), map.get("b"));
        try {
            // A non-numeric text value is not skipped; the parse throws.
            MockSettingsFragment.parseTypeMap(new MockSettingsFragment(), new JSONObject("{\"a\":\"x\"}"));
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void badgeShowsOverTheAppWhileMockIsOnAndNoToolsScreenIsInFront() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // A plain activity plays the host app; it is paused so the tools screen opens as the only
        // resumed one.
        host.pause();
        ActivityController<ToolsActivity> tools = Robolectric.buildActivity(ToolsActivity.class).setup();
        MockSettingsFragment fragment = mockTab(tools.get());
        fragment.getView().findViewById(R.id.confirm).performClick();
        assertNull(badge(tools.get()));

        // Leaving the tools screen for the host puts the badge on the host's decor view.
        tools.pause();
        host.resume();
        assertEquals("mock中", badge(host.get()).getText());

        host.pause();
        // With the tools screen back in front, the badge is on neither window.
        tools.resume();
        assertNull(badge(host.get()));
        assertNull(badge(tools.get()));

        fragment.getView().findViewById(R.id.cancel).performClick();
        tools.pause();
        host.resume();
        assertNull(badge(host.get()));
    }

    /**
     * Looks only at direct children of the decor view, which is where MockFloatWindowManager adds
     * the badge.
     */
    private static TextView badge(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof TextView && "mock中".equals(((TextView) child).getText().toString())) {
                return (TextView) child;
            }
        }
        return null;
    }
}
