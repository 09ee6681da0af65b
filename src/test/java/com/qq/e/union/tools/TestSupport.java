/*
 * Helpers every test class here calls: newProcess in setUp, await after starting a background job,
 * and tab to reach a page's fragment.
 */
package com.qq.e.union.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import java.util.function.BooleanSupplier;

/** What the tests share: a fresh process, waiting on AsyncTasks, and reaching a tab's fragment. */
final class TestSupport {

    /** Clears the statics that one process keeps, as a new process would have them. */
    static void newProcess() {
        ToolsActivity.initialized = false;
        PrefsHelper.initialized = false;
        LogUploadFragment.basicInfoLoaded = false;
        // ptTypes is set to null so the mock tab loads its type list again.
        MockSettingsFragment.ptTypes = null;
    }

    /** Runs the main looper until done holds; AsyncTasks work on real threads meanwhile. */
    static void await(BooleanSupplier done) {
        // A 20-second cap, so a job that never finishes fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Draining the looper delivers the results that AsyncTasks post back, such as
            // onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short pause lets the worker threads make progress before the condition is
                // checked again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Selects the tab and returns the fragment of that page. */
    static <T extends Fragment> T tab(ToolsActivity activity, int position, Class<T> type) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Idling lets the pager create and attach the page's fragment before the search.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
