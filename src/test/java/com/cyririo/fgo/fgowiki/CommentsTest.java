/*
 * Drives the comment list and editors of a guide screen, and the editors on the thread, codex and
 * user-space screens, through Robolectric against the stub server of StubServerTestBase. Each test
 * starts from an app launched in setUp, opens a screen with openGuideAs or that screen's own
 * openActivity, and then taps and types on its views as a user would. Results are read back in two
 * ways. One is the list adapter, read as text by contents(). The other is the server's stored JSON
 * in server.store, usually the last entry of its comments array. Most checks go through waitFor,
 * because the screen's answer from the server comes after the tap returns.
 */
package com.cyririo.fgo.fgowiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Comments on a guide: the editor with emoji and a photo, the list's order, likes, reports,
 * deleting, replies and a voice reply.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends StubServerTestBase {
    /**
     * The launched main screen; other screens are started from it and fetched with next().
     */
    private ActivityController<MainActivity> main;
    /**
     * Both are set only by openGuideAs, so tests on other screens leave them null, and contents()
     * allows for that.
     */
    private ArticleActivity article;
    private AdapterView<?> comments;

    @Before
    public void openGuide() throws Exception {
        // Clears the shared user singleton before launching, so a login from an earlier test does
        // not carry over and each test starts logged out.
        UserInfo.instance = null;
        main = AppStartTest.launch();
    }

    private void openGuideAs(boolean loggedIn) throws Exception {
        if (loggedIn) {
            // Logs in before the guide opens, so the screen is built with its editor enabled; a
            // logged-out open leaves it disabled, as loggedOutEditorIsDisabledWithItsHint checks.
            logIn("13800000001", "123456");
        }
        // Opens the guide with the arguments raider and 1; next() then returns the activity this
        // start produced.
        ArticleActivity.openActivity(main.get(), "raider", "1", "");
        article = next(main.get(), ArticleActivity.class).get();
        comments = article.findViewById(R.id.listview_comments);
        // The list counts as ready once the comment 写得很详细 shows; the extra second gives the rest
        // of the screen's loading time to settle before a test acts.
        waitFor(() -> contents().contains("写得很详细"));
        pause(1000);
    }

    /** The comments the list shows, in order, as their text. */
    private String contents() {
        StringBuilder out = new StringBuilder();
        // Each pass re-checks comments and its adapter for null, so waitFor can call this before
        // the list exists and gets an empty string. Items that are not Comment are skipped. Each
        // content ends with '|', so two comments A and B give "A|B|".
        for (int i = 0; comments != null && comments.getAdapter() != null && i < comments.getAdapter().getCount(); i++) {
            Object item = comments.getAdapter().getItem(i);
            if (item instanceof Comment) {
                out.append(((Comment) item).getContent()).append('|');
            }
        }
        return out.toString();
    }

    /** A view of the comment row at the position in the list, as the adapter makes it. */
    private View row(int position) {
        // Passes null as the convert view, so each call inflates a fresh row bound to that
        // position, and clicks go to that new view's listeners.
        return comments.getAdapter().getView(position, null, comments);
    }

    /**
     * Types into the guide's editor and taps send; the overload at the end does the same on any
     * given screen.
     */
    private void send(String text) {
        ((EditText) article.findViewById(R.id.editor_input)).setText(text);
        article.findViewById(R.id.editor_send).performClick();
    }

    @Test
    public void commentWithEmojiAndAPhotoAppearsInTheList() throws Exception {
        openGuideAs(true);
        // Opens the editor's extras and then the upload choice, whose dialog offers the album
        // option tapped next.
        article.findViewById(R.id.editor_add).performClick();
        article.findViewById(R.id.editor_upload).performClick();
        UserScreensTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
        UserScreensTest.pickFromGallery(article);
        // The picked photo must show in the editor's first thumbnail before the comment is sent.
        assertEquals(View.VISIBLE, article.findViewById(R.id.editor_photo_a).getVisibility());
        send("好文[em_face1]");
        // Success is first seen as the toast and then as the new content in the list.
        waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> contents().contains("好文[em_face1]"));
        // The newest stored comment is the last entry of the server's comments array, and it is
        // expected on floor 4.
        JSONObject sent = server.store.db.getJSONArray("comments").getJSONObject(server.store.db.getJSONArray("comments").length() - 1);
        assertEquals("4", sent.getString("floor_id"));
        // The photo can reach the stored record after the comment itself, so its count of one is
        // awaited rather than asserted.
        waitFor(() -> sent.getJSONArray("imgs").length() == 1);
    }

    @Test
    public void emptyCommentGetsTheServersMessage() throws Exception {
        openGuideAs(true);
        // An empty text is still sent, and the test expects the server's refusal text as the
        // toast.
        send("");
        waitFor(() -> "评论内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loggedOutEditorIsDisabledWithItsHint() throws Exception {
        // Without a login the editor is disabled, and its hint asks the user to log in.
        openGuideAs(false);
        EditText editor = article.findViewById(R.id.editor_input);
        assertFalse(editor.isEnabled());
        assertEquals("请先登录", editor.getHint().toString());
    }

    @Test
    public void sortAndHotTabsReorderTheList() throws Exception {
        openGuideAs(false);
        // A snapshot of the default order, so the wait below can require that the order changed.
        String first = contents();
        article.findViewById(R.id.article_comment_sort).performClick();
        // The sort toggle is accepted in either direction, 最热门的评论 first or 写得很详细 first, as long as
        // the order differs from the snapshot.
        waitFor(() -> !contents().equals(first) && contents().startsWith("最热门的评论|第二条评论|写得很详细|")
                || contents().startsWith("写得很详细|第二条评论|最热门的评论|") && !contents().equals(first));
        ((android.support.design.widget.TabLayout) article.findViewById(R.id.article_comment_nav)).getTabAt(1).select();
        // Selecting tab 1 must put 最热门的评论 at the head of the list.
        waitFor(() -> contents().startsWith("最热门的评论|"));
    }

    @Test
    public void jumpToAFloorListsFromIt() throws Exception {
        openGuideAs(false);
        article.findViewById(R.id.article_comment_jump).performClick();
        // The jump button opens an alert dialog whose text field takes a floor number.
        View jump = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ((EditText) jump.findViewById(R.id.dialog_text)).setText("2");
        jump.findViewById(R.id.dialog_ok).performClick();
        // Jumping to floor 2 drops the earlier 写得很详细 and keeps 第二条评论.
        waitFor(() -> !contents().contains("写得很详细") && contents().contains("第二条评论"));
    }

    @Test
    public void likeReportAndDeleteOwnComment() throws Exception {
        openGuideAs(true);
        // Finds rows by content rather than by position, since the adapter may also hold items
        // that are not Comment.
        for (int i = 0; i < comments.getAdapter().getCount(); i++) {
            Object item = comments.getAdapter().getItem(i);
            if (item instanceof Comment && ((Comment) item).getContent().equals("写得很详细")) {
                // Tapping the floor area likes the comment, and the server's record 7002 must
                // reach 6 likes.
                row(i).findViewById(R.id.comment_floor).performClick();
                waitFor(() -> server.store.byId("comments", "id", "7002").getString("up_nums").equals("6"));
                // The row's menu button opens the comment popup, fetched by its name; its report
                // item must add one entry to the server's reports.
                row(i).findViewById(R.id.comment_dialog).performClick();
                PopupWindow menu = popup(article, "popwinComment");
                menu.getContentView().findViewById(R.id.popwin_comment_report).performClick();
                waitFor(() -> server.store.db.getJSONArray("reports").length() == 1);
            }
            if (item instanceof Comment && ((Comment) item).getContent().equals("第二条评论")) {
                // On 第二条评论 the same popup offers delete, which must remove record 7004 from the
                // server. The loop ends there because the list changes once the deletion lands.
                row(i).findViewById(R.id.comment_dialog).performClick();
                PopupWindow menu = popup(article, "popwinComment");
                menu.getContentView().findViewById(R.id.popwin_comment_delete).performClick();
                waitFor(() -> server.store.byId("comments", "id", "7004") == null);
                break;
            }
        }
        // The deleted comment must also leave the list, not only the store.
        waitFor(() -> !contents().contains("第二条评论"));
    }

    @Test
    public void repliesOpenFromACommentAndTakeAReply() throws Exception {
        openGuideAs(true);
        // Holds the position of the last row whose content matches, and stays -1 if none does.
        int at = -1;
        for (int i = 0; i < comments.getAdapter().getCount(); i++) {
            Object item = comments.getAdapter().getItem(i);
            if (item instanceof Comment && ((Comment) item).getContent().equals("写得很详细")) at = i;
        }
        // The replies button on that row starts ReplyActivity, whose list must fill before a reply
        // is typed.
        row(at).findViewById(R.id.comment_subs).performClick();
        ReplyActivity reply = next(article, ReplyActivity.class).get();
        AdapterView<?> replies = reply.findViewById(R.id.listview_replies);
        waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getCount() > 0);
        ((EditText) reply.findViewById(R.id.editor_input)).setText("我也觉得");
        reply.findViewById(R.id.editor_send).performClick();
        // The reply is matched by its exact JSON content field anywhere in the stored comments.
        waitFor(() -> server.store.db.getJSONArray("comments").toString().contains("\"content\":\"我也觉得\""));
    }

    @Test
    public void voiceReplyIsRecordedEncodedAndAttached() throws Exception {
        // Turns recording on before the reply screen is built, so its editor offers the mic
        // button.
        Constants.enableRecord = true;
        openGuideAs(true);
        // Opens the replies of comment 7002 directly, passing the guide's arguments 1 and raider.
        ReplyActivity.openActivity(article, "7002", "", "1", "raider");
        ReplyActivity reply = next(article, ReplyActivity.class).get();
        View mic = reply.findViewById(R.id.editor_mic);
        waitFor(() -> mic.getVisibility() == View.VISIBLE);
        // The mic tap brings up editor_lame, the button that is held to record.
        mic.performClick();
        View lame = reply.findViewById(R.id.editor_lame);
        // Both events share one down time, and the up event is stamped 1300 ms later. Thread.sleep
        // lets that much real time pass while the button is held, and the stored text expected
        // below gives the 1.3 s clip as 1秒.
        long t = SystemClock.uptimeMillis();
        lame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1300);
        lame.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 10, 10, 0));
        // The recording must already be written to the audio file before the reply is sent.
        assertTrue(new java.io.File(Storage.shared().getAudioFile()).length() > 0);
        reply.findViewById(R.id.editor_send).performClick();
        waitFor(() -> server.store.db.getJSONArray("comments").toString().contains("\"content\":\"[语音] 1秒\""));
        JSONObject voice = server.store.db.getJSONArray("comments").getJSONObject(server.store.db.getJSONArray("comments").length() - 1);
        // The attachment name must end in .mp3 once the clip has been encoded and uploaded.
        waitFor(() -> voice.getString("attachment").endsWith(".mp3"));
    }

    /** Sends a comment with a photo from the editor of the screen, as a user does. */
    private void commentWithPhoto(android.app.Activity screen, String text) throws Exception {
        screen.findViewById(R.id.editor_add).performClick();
        screen.findViewById(R.id.editor_upload).performClick();
        UserScreensTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
        UserScreensTest.pickFromGallery(screen);
        ((EditText) screen.findViewById(R.id.editor_input)).setText(text);
        screen.findViewById(R.id.editor_send).performClick();
    }

    /** The last comment the server took in. */
    private JSONObject lastComment() throws Exception {
        // Reads the comments array afresh on each call, so a waitFor using this sees comments
        // added after it began.
        org.json.JSONArray all = server.store.db.getJSONArray("comments");
        return all.getJSONObject(all.length() - 1);
    }

    @Test
    public void threadCommentUploadsItsPhotoToTheUploadHost() throws Exception {
        logIn("13800000001", "123456");
        ThreadActivity.openActivity(main.get(), "502", "周回配队心得");
        ThreadActivity thread = next(main.get(), ThreadActivity.class).get();
        // An enabled editor marks the thread as loaded for the logged-in user, and that is the
        // signal to start.
        waitFor(() -> thread.findViewById(R.id.editor_input).isEnabled());
        pause(1000);
        commentWithPhoto(thread, "图片评论");
        waitFor(() -> lastComment().getString("content").equals("图片评论"));
        JSONObject sent = lastComment();
        // A thread comment is stored with item_class post; its photo count is awaited because it
        // may arrive after the comment.
        assertEquals("post", sent.getString("item_class"));
        waitFor(() -> sent.getJSONArray("imgs").length() == 1);
    }

    @Test
    public void codexEntryTakesAComment() throws Exception {
        logIn("13800000001", "123456");
        // Opens the codex entry with the arguments 101 and 78; a comment there is stored with
        // item_class codex.
        CodexActivity.openActivity(main.get(), "101", "78");
        CodexActivity entry = next(main.get(), CodexActivity.class).get();
        waitFor(() -> entry.findViewById(R.id.editor_input).isEnabled());
        pause(1000);
        send(entry, "这个从者很强");
        waitFor(() -> lastComment().getString("content").equals("这个从者很强"));
        assertEquals("codex", lastComment().getString("item_class"));
    }

    @Test
    public void userSpaceTakesANote() throws Exception {
        logIn("13800000001", "123456");
        UserInfoActivity.openActivity(main.get(), "10002");
        UserInfoActivity info = next(main.get(), UserInfoActivity.class).get();
        // The editor exists only after the note button is tapped, so the wait checks that it
        // exists before checking that it is enabled.
        info.findViewById(R.id.userinfo_note).performClick();
        waitFor(() -> info.findViewById(R.id.editor_input) != null && info.findViewById(R.id.editor_input).isEnabled());
        pause(1000);
        send(info, "来访留言");
        waitFor(() -> lastComment().getString("content").equals("来访留言"));
        assertEquals("user", lastComment().getString("item_class"));
        // A note is stored against the visited user, with item_class user and item_id 10002.
        assertEquals("10002", lastComment().getString("item_id"));
    }

    private void send(android.app.Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.editor_input)).setText(text);
        screen.findViewById(R.id.editor_send).performClick();
    }
}
