/*
 * Robolectric checks of the configuration check tab, page 2 of ToolsActivity. Each permission,
 * privacy and component row shows a title with either a selected or unselected icon or a yes/no
 * text. The privacy group folds through its arrow icon. isPrivacyAllowed is read straight from the
 * GlobalSetting statics, which setUp resets before each test.
 */
package com.qq.e.union.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.e.comm.managers.setting.GlobalSetting;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigCheckFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // cell_id is the only type switched off here, so it is the one privacy type the second
        // test expects to be refused while the strategy is agreed.
        GlobalSetting.settings = new JSONObject("{\"agree_privacy\":{\"cell_id\":false}}");
        GlobalSetting.agreePrivacyStrategy = true;
        GlobalSetting.personalizedState = 1;
        // The map is static and outlives a test, so entries left by an earlier test could leak
        // into this test's rows.
        GlobalSetting.extraUserData.clear();
    }

    @Test
    public void showsPermissionsPrivacyAndComponentsInFoldingGroups() {
        // Only INTERNET is granted, which makes row 0 show the selected icon while
        // ACCESS_NETWORK_STATE in row 1 shows the unselected one.
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        // ADActivity is declared and GDTFileProvider is not, which gives the select and unselect
        // icons asserted on component rows 2 and 0.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(app, "com.qq.e.ads.ADActivity"));
        GlobalSetting.extraUserData.put("lat", "22.5");
        ConfigCheckFragment fragment = TestSupport.tab(
                Robolectric.buildActivity(ToolsActivity.class).setup().get(), 2, ConfigCheckFragment.class);
        View root = fragment.getView();

        ViewGroup permissions = root.findViewById(R.id.children_group);
        assertEquals(9, permissions.getChildCount());
        assertRow(permissions.getChildAt(0), "INTERNET", R.drawable.gdt_item_select);
        assertRow(permissions.getChildAt(1), "ACCESS_NETWORK_STATE", R.drawable.gdt_item_unselect);

        ViewGroup privacy = root.findViewById(R.id.privacy_children_group);
        assertEquals(10, privacy.getChildCount());
        assertPrivacy(privacy.getChildAt(1), "IS_LIMIT_PERSONALIZED", "是");
        assertPrivacy(privacy.getChildAt(2), "IS_LIMIT_SHAKABLE", "否");
        assertPrivacy(privacy.getChildAt(5), "IS_CAN_USE_LOCATION", "否");
        assertPrivacy(privacy.getChildAt(6), "GET_LOCATION", "是");

        ViewGroup components = root.findViewById(R.id.global_config_group);
        assertRow(components.getChildAt(0), "GDTFileProvider", R.drawable.gdt_item_unselect);
        assertRow(components.getChildAt(2), "ADActivity", R.drawable.gdt_item_select);

        ImageView fold = root.findViewById(R.id.privacy_icon);
        // Each click toggles: the first hides the privacy rows and turns the arrow up, the second
        // shows them and turns it back down.
        fold.performClick();
        assertEquals(View.GONE, privacy.getVisibility());
        assertIcon(fold, R.drawable.gdt_arrow_up);
        fold.performClick();
        assertEquals(View.VISIBLE, privacy.getVisibility());
        assertIcon(fold, R.drawable.gdt_arrow_down);
    }

    @Test
    public void privacyTypesAreAllowedUnlessTheSettingsSayOtherwise() throws Exception {
        ConfigCheckFragment fragment = new ConfigCheckFragment();
        assertTrue(fragment.isPrivacyAllowed("mipaddr"));
        assertFalse(fragment.isPrivacyAllowed("cell_id"));
        assertTrue(fragment.isPrivacyAllowed("device_id"));
        // With the strategy withdrawn, device_id and android_id become refused but wipaddr stays
        // allowed, and once the settings are emptied device_id is allowed again.
        GlobalSetting.agreePrivacyStrategy = false;
        assertFalse(fragment.isPrivacyAllowed("device_id"));
        assertFalse(fragment.isPrivacyAllowed("android_id"));
        assertTrue(fragment.isPrivacyAllowed("wipaddr"));
        GlobalSetting.settings = new JSONObject();
        assertTrue(fragment.isPrivacyAllowed("device_id"));
    }

    private void assertRow(View row, String title, int icon) {
        assertEquals(title, ((TextView) row.findViewById(R.id.item_title)).getText());
        assertIcon(row.findViewById(R.id.item_icon), icon);
    }

    private void assertPrivacy(View row, String title, String state) {
        assertEquals(title, ((TextView) row.findViewById(R.id.item_title)).getText());
        assertEquals(state, ((TextView) row.findViewById(R.id.item_icon_desc)).getText());
    }

    private void assertIcon(ImageView view, int icon) {
        // Drawables are compared by constant state because each getDrawable call yields its own
        // instance, so direct equality would fail.
        assertEquals(app.getDrawable(icon).getConstantState(), view.getDrawable().getConstantState());
    }
}
