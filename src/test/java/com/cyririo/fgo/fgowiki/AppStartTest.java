/*
 * Robolectric tests of app start. launch() builds SplashActivity from a launcher intent, grants
 * the four permissions if it asked for any, follows the MainActivity intent it starts and returns
 * that activity set up and visible; CodexTest reuses it. The tests check each tab against the stub
 * server's seed, a retry after a failed first load, an empty article list, a permission request
 * that returns no answer, and pressing back twice to exit. Each test drops the UserInfo instance
 * first.
 */
package com.cyririo.fgo.fgowiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app starts from its launcher, SplashActivity, into MainActivity, whose four tabs show what
 * the server's seed holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StubServerTestBase {
    /**
     * The permissions granted when the splash asks; the same array is also passed back in the
     * result.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Before
    public void newInstall() {
        UserInfo.instance = null;
    }

    /** Starts SplashActivity as the launcher does, answers its permission request, follows it. */
    static ActivityController<MainActivity> launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // the user allows what the app asks for
        if (shadowOf(splash).getLastRequestedPermission() != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
            // One grant per requested permission, matched by index to PERMISSIONS.
            int[] granted = new int[PERMISSIONS.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Delivers the answer straight to the activity, as if the user had allowed all four.
            splash.onRequestPermissionsResult(10000, PERMISSIONS, granted);
        }
        // A one-element array, so that the lambda can store the intent it finds.
        Intent[] next = new Intent[1];
        // the system's permission dialog may stand before MainActivity among the started intents
        waitFor(() -> {
            Intent started = shadowOf(splash).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                next[0] = started;
            }
            return next[0] != null;
        });
        // The first intent that names a class must be MainActivity.
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // visible() attaches the window, so isShown checks and clicks behave as on screen.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().visible();
    }

    static int listCount(View root, int id) {
        AdapterView<?> list = root.findViewById(id);
        // A list with no adapter yet counts as empty, so polling can start before data arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void startsIntoMainActivityAndEachTabShowsTheSeed() throws Exception {
        MainActivity main = launch().get();
        ViewPager pager = main.findViewById(R.id.fragment_container);

        // home: banner, category tabs and the articles of the seed
        waitFor(() -> listCount(main.getWindow().getDecorView(), R.id.listview_article) >= 6);
        TabLayout tabs = main.findViewById(R.id.tab_home_cates);
        // All six category tabs must appear before the banner is checked.
        waitFor(() -> tabs.getTabCount() == 6);
        waitFor(() -> "新手入门指南".equals(((TextView) main.findViewById(R.id.banner_title)).getText().toString()));

        // codex by tab tap: the servants of the seed
        main.findViewById(R.id.txt_codex).performClick();
        // Tapping the tab label must move the pager to the codex page directly.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_title_codex).getVisibility());
        waitFor(() -> listCount(main.getWindow().getDecorView(), R.id.grid_codex) == 2);

        // forum by swipe: header and threads
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_title_forum).getVisibility());
        waitFor(() -> "综合讨论区".equals(((TextView) main.findViewById(R.id.forum_title)).getText().toString()));
        waitFor(() -> listCount(main.getWindow().getDecorView(), R.id.listview_threads) >= 2);

        // me: logged out
        main.findViewById(R.id.txt_profile).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_signin).getVisibility());
    }

    @Test
    public void retryAfterAFailedFirstLoadListsTheFirstPageOnce() throws Exception {
        // The removed articles are kept so they can be restored before the retry; while they are
        // missing, the first load fails.
        Object articles = server.store.db.remove("articles");
        MainActivity main = launch().get();
        // the full-screen retry view, which LnrManager adds last beside the home content
        android.view.ViewGroup frame = (android.view.ViewGroup) main.findViewById(R.id.fragment_home).getParent();
        View retry = frame.getChildAt(frame.getChildCount() - 1).findViewById(R.id.id_btn_retry);
        waitFor(retry::isShown);
        // The data is restored before the tap, so the retry load succeeds.
        server.store.db.put("articles", articles);
        retry.performClick();
        waitFor(() -> listCount(main.getWindow().getDecorView(), R.id.listview_article) >= 6);
        // The pause gives any second load time to land; the count must still be exactly 6 and not
        // 12, so the first page is listed only once.
        pause(1000);
        assertEquals(6, listCount(main.getWindow().getDecorView(), R.id.listview_article));
    }

    @Test
    public void homeWithNoArticlesShowsItsContentOnceLoaded() throws Exception {
        // An empty array rather than a missing key: the load succeeds with nothing, and the home
        // fragment must still be shown with its banner.
        server.store.db.put("articles", new org.json.JSONArray());
        MainActivity main = launch().get();
        waitFor(() -> main.findViewById(R.id.fragment_home).isShown());
        waitFor(() -> "新手入门指南".equals(((TextView) main.findViewById(R.id.banner_title)).getText().toString()));
    }

    @Test
    public void anInterruptedPermissionRequestStartsWithoutTheCamera() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // the system hands back no answer when the request is cut short
        splash.onRequestPermissionsResult(10000, new String[0], new int[0]);
        try {
            // With no answer, the splash still finishes, but with the camera turned off.
            waitFor(splash::isFinishing);
            assertFalse(Constants.enableCamera);
        } finally {
            // Restores the shared static flag, so later tests start with the camera on.
            Constants.enableCamera = true;
        }
    }

    @Test
    public void backPressedTwiceLeavesTheApp() throws Exception {
        MainActivity main = launch().get();
        // The first back only shows the exit toast; the second, sent straight after, must finish
        // the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
