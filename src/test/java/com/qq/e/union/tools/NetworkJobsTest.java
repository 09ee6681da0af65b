/*
 * Runs the tools' network jobs against ToolsApiServer, a local server started once for the class,
 * with the SDK initialised to an app id that server knows. The tests cover the member and media
 * info fetch with its file cache, the ad position lookup, the log upload with its duplicate-click
 * guard, the mock lists from the server config, and feedback posting. Each test waits on progress
 * bars or busy flags with TestSupport.await, since the jobs run as AsyncTasks on real threads.
 */
package com.qq.e.union.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import toolsapi.ToolsApiServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        ToolsApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        ToolsApiServer.stop();
    }

    @Before
    public void setUp() {
        TestSupport.newProcess();
        // The SDK is initialised again before every test, so a test that changes the app id does
        // not carry it into the next one.
        GDTAdSdk.init(app, "1110000001");
    }

    private LogUploadFragment basicInfo() {
        return TestSupport.tab(Robolectric.buildActivity(ToolsActivity.class).setup().get(), 0,
                LogUploadFragment.class);
    }

    /**
     * Member and media info finish separately, so both progress bars must be gone before the
     * fragment is ready.
     */
    private static void awaitInfo(LogUploadFragment fragment) {
        TestSupport.await(() -> fragment.memberProgressBar.getVisibility() == View.GONE
                && fragment.mediaProgressBar.getVisibility() == View.GONE);
    }

    @Test
    public void memberAndMediaInfoAreFetchedOnceAndReadBackFromTheFile() {
        LogUploadFragment fragment = basicInfo();
        awaitInfo(fragment);
        assertEquals(3, fragment.memberInfoContainer.getChildCount());
        assertEquals(3, fragment.mediaInfoContainer.getChildCount());
        assertTrue(FileUtil.readStringFromFile(FileUtil.getMemberInfoFile(app)).contains("示例开发者"));

        // newProcess is not called in between, so basicInfoLoaded stays true and the second
        // fragment builds its three member rows from the saved file without showing a progress
        // bar.
        LogUploadFragment later = basicInfo();
        assertEquals(3, later.memberInfoContainer.getChildCount());
        assertEquals(View.GONE, later.memberProgressBar.getVisibility());
        assertEquals(View.GONE, later.emptyTextView.getVisibility());
    }

    @Test
    public void unknownOrMissingAppIdShowsTheEmptyTexts() {
        // An app id the server does not know brings back no member or media data, so both empty
        // texts show.
        GDTAdSdk.init(app, "9999");
        LogUploadFragment fragment = basicInfo();
        awaitInfo(fragment);
        assertEquals(View.VISIBLE, fragment.emptyTextView.getVisibility());
        assertEquals(View.VISIBLE, fragment.emptyMediaTextView.getVisibility());

        // A new process with the file deleted and no app id shows both empty texts without any
        // waiting, and leaves an empty member info file behind.
        TestSupport.newProcess();
        FileUtil.getMemberInfoFile(app).delete();
        GDTAdSdk.init(app, null);
        fragment = basicInfo();
        assertEquals(View.VISIBLE, fragment.emptyTextView.getVisibility());
        assertEquals(View.VISIBLE, fragment.emptyMediaTextView.getVisibility());
        assertEquals("", FileUtil.readStringFromFile(FileUtil.getMemberInfoFile(app)));
    }

    @Test
    public void positionLookupShowsRowsOrTheEmptyText() {
        LogUploadFragment fragment = basicInfo();
        View query = fragment.getView().findViewById(R.id.pos_query);
        LinearLayout rows = fragment.posInfoContainer;
        // With no position id typed, the query stops at a toast.
        query.performClick();
        assertEquals("广告位不能为空", ShadowToast.getTextOfLatestToast());

        fragment.posEdit.setText("3000000001");
        query.performClick();
        TestSupport.await(() -> fragment.posProgressBar.getVisibility() == View.GONE);
        assertEquals(5, rows.getChildCount());
        assertEquals("开屏", ((TextView) rows.getChildAt(2).findViewById(R.id.item_content)).getText());

        fragment.posEdit.setText("404");
        query.performClick();
        TestSupport.await(() -> fragment.posProgressBar.getVisibility() == View.GONE);
        // Rows are replaced, not appended: the five rows for the known id drop to two for the
        // unknown one, and the empty text appears.
        assertEquals(2, rows.getChildCount());
        assertEquals(View.VISIBLE, fragment.emptyPosTextView.getVisibility());
    }

    @Test
    public void logUploadSendsTheMergedCacheFilesAndDeletesThem() throws Exception {
        LogUploadFragment fragment = basicInfo();
        View upload = fragment.getView().findViewById(R.id.upload_log);
        // There is no tools_log directory in the cache yet, so the upload ends with the
        // missing-file text.
        upload.performClick();
        TestSupport.await(() -> !fragment.uploading);
        assertEquals("日志文件不存在，请抓取日志后重试！", fragment.logIdView.getText().toString());

        File dir = new File(app.getCacheDir(), "tools_log");
        dir.mkdirs();
        File a = new File(dir, "A");
        File b = new File(dir, "B");
        // An empty log reaches the server, which refuses it.
        FileUtil.writeStringToFile(a, "", false);
        upload.performClick();
        TestSupport.await(() -> !fragment.uploading);
        assertEquals(app.getString(R.string.msg_log_upload_error), fragment.logIdView.getText().toString());

        FileUtil.writeStringToFile(a, "first-line;", false);
        FileUtil.writeStringToFile(b, "second-line;", false);
        // A is set 10 seconds older than B, so the merged upload holds A's line first.
        a.setLastModified(b.lastModified() - 10000);
        fragment.logDesc.setText("crash on splash");
        upload.performClick();
        // The second click arrives while uploading is still true and only gets a toast.
        upload.performClick();
        assertEquals("上传中，请勿重复提交！", ShadowToast.getTextOfLatestToast());
        TestSupport.await(() -> fragment.logIdView.getText().toString().startsWith("日志上传成功，id为："));
        assertFalse(fragment.uploading);
        // Both cache files are deleted once the upload succeeds.
        assertFalse(a.exists() || b.exists());
        String logId = fragment.logIdView.getText().toString().substring("日志上传成功，id为：".length());
        // The server keeps each log under a name that starts with the returned id followed by an
        // underscore.
        File[] kept = new File("target/tools-api/logs").listFiles((d, name) -> name.startsWith(logId + "_"));
        assertEquals("first-line;second-line;", FileUtil.readStringFromFile(kept[0]));
        // The last line the server recorded must be exactly these four parameters as JSON.
        JSONObject params = new JSONObject().put("c_os", "android").put("c_pkgname", app.getPackageName())
                .put("appid", "1110000001").put("desc", "crash on splash");
        assertTrue(Files.readString(Paths.get("target/tools-api/uploads.txt")).endsWith(params + "\n"));
    }

    @Test
    public void mockListsComeFromTheServerConfig() {
        MockSettingsFragment fragment = MockSettingsTest.mockTab(
                Robolectric.buildActivity(ToolsActivity.class).setup().get());
        assertEquals(5, fragment.adTypeSpinner.getCount());
        assertEquals("快应用", fragment.adTypeSpinner.getItemAtPosition(0));
        assertEquals(3, fragment.scenesSpinner.getCount());
    }

    @Test
    public void feedbackIsPostedAndAnswered() {
        // FeedbackActivity takes the app id from PrefsHelper, so its prefs are set up and filled
        // before the activity opens.
        PrefsHelper.prefs = app.getSharedPreferences("gdt_mock", 0);
        PrefsHelper.putString("appId", "1110000001");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText text = activity.findViewById(R.id.gdt_feedback_edit);
        View submit = activity.findViewById(R.id.gdt_submit);
        // Blank text is refused before anything is sent, so submitting never turns true.
        text.setText("   ");
        submit.performClick();
        assertEquals("请输入反馈内容后再提交！", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.submitting);

        ((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(4);
        text.setText("很好用");
        submit.performClick();
        submit.performClick();
        assertEquals("反馈中，请勿重复提交！", ShadowToast.getTextOfLatestToast());
        TestSupport.await(() -> !activity.submitting);
        assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());

        // Without a stored app id the post fails and the error text is shown as a toast.
        PrefsHelper.remove("appId");
        submit.performClick();
        TestSupport.await(() -> !activity.submitting);
        assertEquals(app.getString(R.string.msg_feedback_error), ShadowToast.getTextOfLatestToast());
    }
}
