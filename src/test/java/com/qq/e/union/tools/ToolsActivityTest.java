/*
 * Tests of ToolsActivity startup and of the basic info page, with the SDK version set in setUp.
 * The app id and init flag are stored, three tabs are built and the last one used is reopened, and
 * the feedback button starts FeedbackActivity. A non-debuggable app closes the tools with a toast,
 * and the record switch persists across activities.
 */
package com.qq.e.union.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.status.SDKStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.newProcess();
        // Row 2 of the basic info list joins these two values as 4.600.1430.
        SDKStatus.sdkVersion = "4.600";
        SDKStatus.pluginVersion = 1430;
    }

    private ToolsActivity open() {
        // setup runs create, start and resume, so the activity is fully shown when returned.
        return Robolectric.buildActivity(ToolsActivity.class).setup().get();
    }

    @Test
    public void opensWithSdkStateTabsLastTabAndFeedback() {
        GDTAdSdk.init(app, "1110000001");
        ToolsActivity activity = open();
        assertFalse(activity.isFinishing());
        assertEquals("1110000001", PrefsHelper.getString("appId"));
        assertEquals("true", PrefsHelper.getString("isInit"));
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("状态检查", tabs.getTabAt(2).getText());

        // Selecting tab 2 is remembered, so the next activity opens on that tab and on the same
        // pager page.
        TestSupport.tab(activity, 2, ConfigCheckFragment.class);
        ToolsActivity next = open();
        assertEquals(2, ((TabLayout) next.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertEquals(2, ((ViewPager) next.findViewById(R.id.viewPager)).getCurrentItem());

        next.findViewById(R.id.gdt_feedback_btn).performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closesWhenTheAppIsNotDebuggable() {
        // Clearing the debuggable flag makes the activity finish at startup with the non-debug
        // toast.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(open().isFinishing());
        assertEquals("非调试模式下，tools工具暂时不可用！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void basicInfoListsSdkAndDeviceFacts() {
        GDTAdSdk.init(app, "1110000001");
        LogUploadFragment fragment = TestSupport.tab(open(), 0, LogUploadFragment.class);
        RecyclerView list = fragment.getView().findViewById(R.id.basic_info_recycler_view);
        // Seven rows: row 0 is the package name, row 1 the app id, row 2 the SDK and plugin
        // version, and row 4 a flag shown as true in green.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("com.qq.e.union.tools", row(list, 0).getText());
        assertEquals("1110000001", row(list, 1).getText());
        assertEquals("4.600.1430", row(list, 2).getText());
        assertEquals("true", row(list, 4).getText());
        assertEquals(0xff00ff00, row(list, 4).getCurrentTextColor());
        assertTrue(((TextView) fragment.getView().findViewById(R.id.tools_version)).getText()
                .toString().endsWith("2.5.1"));
    }

    @Test
    public void belowPlugin1430OnlyBoxedFlagsCountAndNoAppIdIsStoredAsNull() {
        GDTAdSdk.init(app, null);
        // With plugin version 1420 and no app id, row 4 reads false in red and the app id is
        // stored as the text null.
        SDKStatus.pluginVersion = 1420;
        LogUploadFragment fragment = TestSupport.tab(open(), 0, LogUploadFragment.class);
        assertEquals("null", PrefsHelper.getString("appId"));
        RecyclerView list = fragment.getView().findViewById(R.id.basic_info_recycler_view);
        assertEquals("false", row(list, 4).getText());
        assertEquals(0xffff0000, row(list, 4).getCurrentTextColor());
    }

    @Test
    public void recordSwitchIsKeptUnderNeedRecord() {
        Switch recordSwitch = TestSupport.tab(open(), 0, LogUploadFragment.class)
                .getView().findViewById(R.id.log_switch);
        assertFalse(recordSwitch.isChecked());
        // A click writes needRecord, and the next activity sets the switch from it.
        recordSwitch.performClick();
        assertTrue(PrefsHelper.prefs.getBoolean("needRecord", false));
        recordSwitch = TestSupport.tab(open(), 0, LogUploadFragment.class)
                .getView().findViewById(R.id.log_switch);
        assertTrue(recordSwitch.isChecked());
    }

    private static TextView row(RecyclerView list, int position) {
        // Reads the content text of a bound row; the row must already be laid out, or the holder
        // lookup returns null.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_content);
    }
}
