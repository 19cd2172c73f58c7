/*
 * Checks the moderator tools end to end under Robolectric against the stub server: each test
 * launches the app as a logged-in user, taps real views, popups and confirm dialogs, then polls
 * the server's store with waitFor until the change shows up there. startAs must run first in every
 * test, because admin and the forum steps open their screens from the main controller it sets. The
 * alert helper always reads the latest dialog, so each confirm tap must follow the click that
 * opened it. The last test uses an ordinary account and expects the server's refusal toast and an
 * unchanged record.
 */
package com.cyririo.fgo.fgowiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A moderator's tools: moderator mode, the forum list's pin, manage and delete, deleting anyone's
 * comment and AdminActivity's user and thread panels; others are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ModerationTest extends StubServerTestBase {
    /**
     * Set by startAs in each test; admin starts AdminActivity from this controller's activity.
     */
    private ActivityController<MainActivity> main;

    /** Starts the app for a user who logged in before, as the moderator tools need. */
    private void startAs(String loginName, String password) throws Exception {
        startLoggedIn(loginName, password);
        // Clearing the shared UserInfo before the second launch keeps the first launch's in-memory
        // user from carrying over, so this launch starts from the login that startLoggedIn left
        // behind.
        UserInfo.instance = null;
        main = AppStartTest.launch();
    }

    private JSONObject post(String id) {
        // Reads the posts table by its id column; the delete check relies on this giving null once
        // the row is gone.
        return server.store.byId("posts", "id", id);
    }

    private static View alert() {
        // Looks up the dialog's own views, such as dialog_ok and dialog_text, in the most recent
        // AlertDialog.
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private AdminActivity admin(String user, String post) throws Exception {
        AdminActivity.openActivity(main.get(), user, post);
        // next waits until main's activity has started an AdminActivity intent, then builds the
        // screen from that same intent with its user and post extras.
        AdminActivity admin = next(main.get(), AdminActivity.class).get();
        // Gives the panel's first requests time to reply before the test reads its views.
        pause(500);
        return admin;
    }

    @Test
    public void moderatorModeAndTheForumListsPinManageAndDelete() throws Exception {
        startAs("mod@wiki.example", "654321");
        main.get().findViewById(R.id.txt_profile).performClick();
        // The profile tab shows the admin switch for this account.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.admin_switch).getVisibility());
        main.get().findViewById(R.id.txt_bbs).performClick();
        AdapterView<?> threads = main.get().findViewById(R.id.listview_threads);
        waitFor(() -> threads.getAdapter() != null && threads.getAdapter().getCount() > 3);
        // Lets any later reload of the list finish, so the rows read below are the final ones.
        pause(1000);
        // Index 2 is taken to be the forum fragment. popup reads its popwinAdmin field by
        // reflection, so this object's own class must declare that field.
        Object forum = main.get().getSupportFragmentManager().getFragments().get(2);
        for (int i = 0; i < threads.getAdapter().getCount(); i++) {
            Object item = threads.getAdapter().getItem(i);
            if (item instanceof Post && ((Post) item).getId().equals("503")) {
                // getView builds a fresh row bound to post 503; tapping its share button opens the
                // admin popup for that thread.
                threads.getAdapter().getView(i, null, threads).findViewById(R.id.thread_share).performClick();
                break;
            }
        }
        // The same popup view is used for all three actions below, so each tap acts on post 503.
        View menu = popup(forum, "popwinAdmin").getContentView();
        menu.findViewById(R.id.popwin_thread_totop).performClick();
        alert().findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> post("503").optString("is_top").equals("1"));

        menu.findViewById(R.id.popwin_thread_manage).performClick();
        // Manage only starts a screen carrying the thread's id; it asks for no confirmation.
        assertEquals("503", shadowOf(main.get()).getNextStartedActivity().getStringExtra("id"));

        menu.findViewById(R.id.popwin_thread_delete).performClick();
        alert().findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> post("503") == null);
    }

    @Test
    public void userPanelShowsDetailsResetsTheNicknameAndMutes() throws Exception {
        startAs("mod@wiki.example", "654321");
        // An empty post id opens the panel for user 10001 alone.
        AdminActivity admin = admin("10001", "");
        waitFor(() -> "迦勒底职员".equals(((TextView) admin.findViewById(R.id.admin_usernickname)).getText().toString()));
        admin.findViewById(R.id.admin_btnnickname).performClick();
        alert().findViewById(R.id.dialog_ok).performClick();
        // After the confirmed reset, the stored nickname becomes a name built from the user id.
        waitFor(() -> server.store.byId("users", "user_id", "10001").getString("nickname").equals("用户10001"));
        admin.findViewById(R.id.admin_btnblkpost).performClick();
        alert().findViewById(R.id.dialog_ok).performClick();
        // Muting writes a non-empty block_time to the user's row.
        waitFor(() -> !server.store.byId("users", "user_id", "10001").getString("block_time").isEmpty());
    }

    @Test
    public void threadPanelLocksAndRemarksAThread() throws Exception {
        startAs("mod@wiki.example", "654321");
        AdminActivity admin = admin("10001", "502");
        waitFor(() -> "周回配队心得".equals(((TextView) admin.findViewById(R.id.admin_posttitle)).getText().toString()));
        admin.findViewById(R.id.admin_btnlock).performClick();
        alert().findViewById(R.id.dialog_ok).performClick();
        // Locking sets is_locked to "1" on post 502.
        waitFor(() -> post("502").optString("is_locked").equals("1"));
        admin.findViewById(R.id.admin_btnremark).performClick();
        View remark = alert();
        ((EditText) remark.findViewById(R.id.dialog_text)).setText("已核实");
        remark.findViewById(R.id.dialog_ok).performClick();
        // String.valueOf turns a missing records array into the text "null", so the check stays
        // false rather than throwing until the remark is stored.
        waitFor(() -> String.valueOf(post("502").optJSONArray("records")).contains("已核实"));
    }

    @Test
    public void othersAreRefusedByTheServer() throws Exception {
        // An ordinary account opens the user panel for the moderator's own account, 10002.
        startAs("13800000001", "123456");
        admin("10002", "");
        waitFor(() -> "没有管理权限".equals(ShadowToast.getTextOfLatestToast()));
        // The refused request must leave the moderator's stored nickname as seeded.
        assertTrue(server.store.byId("users", "user_id", "10002").getString("nickname").equals("版主"));
    }

    @Test
    public void moderatorDeletesAnotherUsersComment() throws Exception {
        startAs("mod@wiki.example", "654321");
        // Opens article 1 of the raider class; comment 7004 on it belongs to another user.
        ArticleActivity.openActivity(main.get(), "raider", "1", "");
        ArticleActivity article = next(main.get(), ArticleActivity.class).get();
        AdapterView<?> comments = article.findViewById(R.id.listview_comments);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() > 3);
        pause(1000);
        for (int i = 0; i < comments.getAdapter().getCount(); i++) {
            Object item = comments.getAdapter().getItem(i);
            if (item instanceof Comment && ((Comment) item).getId().equals("7004")) {
                comments.getAdapter().getView(i, null, comments).findViewById(R.id.comment_dialog).performClick();
                break;
            }
        }
        // No confirm dialog is tapped here: delete in the comment popup goes to the server at
        // once, and the row leaves the store.
        popup(article, "popwinComment").getContentView().findViewById(R.id.popwin_comment_delete).performClick();
        waitFor(() -> server.store.byId("comments", "id", "7004") == null);
    }
}
