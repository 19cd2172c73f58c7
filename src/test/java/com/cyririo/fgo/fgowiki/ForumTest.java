/*
 * Exercises the forum tab and the screens reached from it against the stub server, with a user
 * logged in through startLoggedIn. setUp opens the forum tab and waits for the list. titles()
 * reads that list back as text. openThread() opens a post and returns once its editor is usable.
 * Actions are taps on real views, or, for popup menus that Robolectric never shows, direct calls
 * to the shadow's click listener. Each test then waits until the change shows in the list, in a
 * toast or in server.store's JSON records.
 */
package com.cyririo.fgo.fgowiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The forum: its list, search, threads, polls, new threads and check-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest extends StubServerTestBase {
    private ActivityController<MainActivity> main;
    private AdapterView<?> threads;

    @Before
    public void openForumTab() throws Exception {
        // Starts the app already logged in and taps the forum tab; the second's pause after 周回配队心得
        // appears lets the rest of the loading finish.
        main = startLoggedIn("13800000001", "123456");
        main.get().findViewById(R.id.txt_bbs).performClick();
        threads = main.get().findViewById(R.id.listview_threads);
        waitFor(() -> titles().contains("周回配队心得"));
        pause(1000);
    }

    /** The titles of the posts the forum list shows, in order. */
    private String titles() {
        StringBuilder out = new StringBuilder();
        // Guards only the adapter, since threads is set just above, and before the adapter arrives
        // this returns an empty string. Only Post items count, each title followed by '|'.
        for (int i = 0; threads.getAdapter() != null && i < threads.getAdapter().getCount(); i++) {
            Object item = threads.getAdapter().getItem(i);
            if (item instanceof Post) {
                out.append(((Post) item).getTitle()).append('|');
            }
        }
        return out.toString();
    }

    private ThreadActivity openThread(String id, String title) throws Exception {
        ThreadActivity.openActivity(main.get(), id, title);
        ThreadActivity thread = next(main.get(), ThreadActivity.class).get();
        // An enabled editor marks the thread as loaded for a logged-in user, and the half-second
        // pause gives the rest of the screen time.
        waitFor(() -> thread.findViewById(R.id.editor_input).isEnabled());
        pause(500);
        return thread;
    }

    @Test
    public void forumHeaderTabsAndSortShapeTheList() throws Exception {
        // At first 周回配队心得 leads, and the sort toggle must swap it with 今天抽卡出货了.
        assertEquals("综合讨论区", ((TextView) main.get().findViewById(R.id.forum_title)).getText().toString());
        assertTrue(titles().startsWith("周回配队心得|今天抽卡出货了|"));
        main.get().findViewById(R.id.forum_sorts).performClick();
        waitFor(() -> titles().startsWith("今天抽卡出货了|周回配队心得|"));
        TabLayout tabs = main.get().findViewById(R.id.tab_forum_cates);
        // Clicks the tab's custom view as a user would; category 1 must list only 讨论区规则（必读）.
        tabs.getTabAt(1).getCustomView().performClick();
        waitFor(() -> titles().equals("讨论区规则（必读）|"));
    }

    @Test
    public void searchShowsTopUsersAndHotThreadsThenListsTheMatches() throws Exception {
        TextView bar = main.get().findViewById(R.id.txt_forum_search);
        // tapSearchBar returns the intent started for a result, and the search screen is built
        // from it.
        ShadowActivity.IntentForResult started = tapSearchBar(main.get(), R.id.txt_forum_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        waitFor(() -> ((ViewGroup) search.findViewById(R.id.search_daren)).getChildCount() > 0);
        // Before any query, the search page fills with top users and exactly three hot threads.
        waitFor(() -> ((ViewGroup) search.findViewById(R.id.search_threads)).getChildCount() == 3);
        EditText wd = search.findViewById(R.id.editor_search_wd);
        wd.setText("配队");
        // Calls the screen's editor-action handler the way the keyboard's search key would.
        search.onEditorAction(wd, EditorInfo.IME_ACTION_SEARCH, null);
        // Robolectric does not pass a separately built screen's result back, so the search's
        // result code and intent are delivered to main by hand. The list must then narrow to the
        // one match.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitFor(() -> titles().equals("周回配队心得|"));
    }

    @Test
    public void threadTakesALikeAndAFavouriteThatItShowsNextTime() throws Exception {
        ThreadActivity thread = openThread("502", "周回配队心得");
        AdapterView<?> list = thread.findViewById(R.id.listview_comments);
        View header = ((android.widget.ListView) list).getAdapter().getView(0, null, list);
        JSONObject post = server.store.byId("posts", "id", "502");
        // A like must raise post 502's stored up_nums to 7.
        thread.findViewById(R.id.thread_ups).performClick();
        waitFor(() -> post.getString("up_nums").equals("7"));
        thread.findViewById(R.id.thread_more).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The popup menu is never really shown, so its click listener is called directly with the
        // collect item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.thread_menu_collect));
        // The favourite is stored in user 10001's collection and is matched by item_id.
        waitFor(() -> server.store.byId("users", "user_id", "10001").getJSONArray("collection").toString().contains("\"item_id\":\"502\""));

        // Opening the thread a second time must read the favourite back, and the menu item then
        // reads 取消收藏.
        ThreadActivity again = openThread("502", "周回配队心得");
        pause(500);
        again.findViewById(R.id.thread_more).performClick();
        menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("取消收藏", menu.getMenu().findItem(R.id.thread_menu_collect).getTitle().toString());
    }

    @Test
    public void threadTakesADislikeIsSharedAndReported() throws Exception {
        ThreadActivity thread = openThread("502", "周回配队心得");
        // A dislike must set post 502's down_nums to 2.
        thread.findViewById(R.id.thread_downs).performClick();
        waitFor(() -> post502().getString("down_nums").equals("2"));
        thread.findViewById(R.id.thread_share).performClick();
        // Sharing starts a chooser wrapping the real intent, whose EXTRA_STREAM must be the post's
        // image address.
        android.content.Intent chooser = shadowOf(thread).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.net.Uri.parse("http://img.wiki.example/seed/post1.jpg"), share.getParcelableExtra(android.content.Intent.EXTRA_STREAM));
        thread.findViewById(R.id.thread_more).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Report is triggered through the menu listener as well, and the stored report must carry
        // the post id.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.thread_menu_report));
        waitFor(() -> server.store.db.getJSONArray("reports").toString().contains("\"id\":\"502\""));
    }

    /**
     * Looks the post up on each call, so a wait built on it sees the current record.
     */
    private JSONObject post502() {
        return server.store.byId("posts", "id", "502");
    }

    @Test
    public void pollTakesAVote() throws Exception {
        ThreadActivity thread = openThread("502", "周回配队心得");
        ViewGroup votes = thread.findViewById(R.id.thread_votes);
        // The null check lets the wait run even if the poll view is absent; the poll must show two
        // options.
        waitFor(() -> votes != null && votes.getChildCount() == 2);
        // A vote for the first option must leave that option's stored vote_nums at 3.
        votes.getChildAt(0).findViewById(R.id.vote_title).performClick();
        waitFor(() -> "投票成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", server.store.byId("posts", "id", "502").getJSONArray("votes").getJSONObject(0).getString("vote_nums"));
    }

    @Test
    public void newThreadIsPostedAndListed() throws Exception {
        main.get().findViewById(R.id.btn_new_post).performClick();
        // next() returns the post editor that the new-post button started.
        PostActivity post = next(main.get(), PostActivity.class).get();
        ((EditText) post.findViewById(R.id.post_editor_title)).setText("新人报到");
        ((EditText) post.findViewById(R.id.post_editor_content)).setText("大家好，请多指教");
        post.findViewById(R.id.post_send).performClick();
        waitFor(() -> "发帖成功".equals(ShadowToast.getTextOfLatestToast()));
        // Resumes main as it would be once the editor is gone, and then checks the store for the
        // thread.
        main.resume();
        waitFor(() -> server.store.db.getJSONArray("posts").toString().contains("新人报到"));
    }

    @Test
    public void newThreadTakesAPhotoFromTheAlbum() throws Exception {
        main.get().findViewById(R.id.btn_new_post).performClick();
        PostActivity post = next(main.get(), PostActivity.class).get();
        ((EditText) post.findViewById(R.id.post_editor_title)).setText("晒图");
        ((EditText) post.findViewById(R.id.post_editor_content)).setText("新的立绘");
        post.findViewById(R.id.post_add).performClick();
        // the first tap opens the upload row, the second offers camera and album
        post.findViewById(R.id.post_upload).performClick();
        post.findViewById(R.id.post_upload).performClick();
        UserScreensTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
        UserScreensTest.pickFromGallery(post);
        // The first thumbnail showing means the photo was picked before the send.
        waitFor(() -> post.findViewById(R.id.post_photo_a).getVisibility() == View.VISIBLE);
        post.findViewById(R.id.post_send).performClick();
        // the thread goes first, then its photo is uploaded to it
        JSONArray posts = server.store.db.getJSONArray("posts");
        waitFor(() -> posts.toString().contains("晒图"));
        // The new thread is taken as the last entry of posts.
        JSONObject sent = posts.getJSONObject(posts.length() - 1);
        waitFor(() -> sent.getJSONArray("imgs").length() == 1);
        // the server has the photo before its reply reaches the screen, which then closes
        waitFor(post::isFinishing);
    }

    @Test
    public void checkInPageExchangesASeal() throws Exception {
        // the check-in link answers for a user who was logged in when the app started
        UserInfo.instance = null;
        // Relaunches with the in-memory user cleared, leaving only what start-up itself restores.
        main = AppStartTest.launch();
        main.get().findViewById(R.id.txt_bbs).performClick();
        // The check-in label must contain 13 before it is tapped.
        waitFor(() -> ((TextView) main.get().findViewById(R.id.forum_checkin)).getText().toString().contains("13"));
        main.get().findViewById(R.id.forum_checkin).performClick();
        CheckinActivity checkin = next(main.get(), CheckinActivity.class).get();
        waitFor(() -> "130".equals(((TextView) checkin.findViewById(R.id.checkin_score)).getText().toString()));
        checkin.findViewById(R.id.btn_seal_1).performClick();
        // The exchange takes effect only after OK is tapped in the alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // Seal 1 is stored, and the 130 points shown before drop to 30, so this exchange took 100
        // (130 - 100 = 30).
        assertEquals("1", server.store.byId("users", "user_id", "10001").optString("seal"));
        assertEquals("30", server.store.byId("users", "user_id", "10001").getString("scores"));
        // the score shown is what is left after the exchange
        waitFor(() -> "30".equals(((TextView) checkin.findViewById(R.id.checkin_score)).getText().toString()));
    }

    /** Taps the "more" of the listed post with the title. */
    private void more(String title) {
        // Uses the row's thread_share view as its menu button. Every row with that title is
        // tapped, not just the first, and an absent title taps nothing.
        for (int i = 0; i < threads.getAdapter().getCount(); i++) {
            Object item = threads.getAdapter().getItem(i);
            if (item instanceof Post && ((Post) item).getTitle().equals(title)) {
                threads.getAdapter().getView(i, null, threads).findViewById(R.id.thread_share).performClick();
            }
        }
    }

    @Test
    public void listMenuDeletesMyPostAndBlocksAnothersThread() throws Exception {
        // The forum fragment is taken as main's third fragment, and its popups are fetched from it
        // by name.
        Object forum = ((MainActivity) main.get()).getSupportFragmentManager().getFragments().get(2);
        more("今天抽卡出货了");
        // A post of the user's own gets the popwinUser menu, whose delete must remove post 503
        // from the store and then from the list.
        popup(forum, "popwinUser").getContentView().findViewById(R.id.popwin_thread_delete).performClick();
        waitFor(() -> server.store.byId("posts", "id", "503") == null);
        assertTrue(!titles().contains("今天抽卡出货了"));

        // A post by user 10002 gets the popwinThread menu instead, and its block must be recorded
        // in user 10001's confs.
        for (int i = 0; i < threads.getAdapter().getCount(); i++) {
            Object item = threads.getAdapter().getItem(i);
            if (item instanceof Post && ((Post) item).getUserId().equals("10002")) {
                threads.getAdapter().getView(i, null, threads).findViewById(R.id.thread_share).performClick();
                popup(forum, "popwinThread").getContentView().findViewById(R.id.popwin_thread_block).performClick();
                break;
            }
        }
        waitFor(() -> server.store.byId("users", "user_id", "10001").getJSONArray("confs").toString().contains("block_thread"));
    }

    @Test
    public void lockedThreadLocksTheEditor() throws Exception {
        // Locks post 503 in the store before the thread opens, so the screen loads it as locked.
        server.store.byId("posts", "id", "503").put("is_locked", "1");
        ThreadActivity.openActivity(main.get(), "503", "今天抽卡出货了");
        ThreadActivity thread = next(main.get(), ThreadActivity.class).get();
        EditText editor = thread.findViewById(R.id.editor_input);
        // A locked thread gets this hint and a disabled editor.
        waitFor(() -> "帖子已锁定，无法评论".equals(String.valueOf(editor.getHint())));
        assertTrue(!editor.isEnabled());
    }

    @Test
    public void atPickerPutsAModeratorsNameInTheComment() throws Exception {
        ThreadActivity thread = openThread("502", "周回配队心得");
        EditText editor = thread.findViewById(R.id.editor_input);
        // Typing @ with the cursor placed after it opens the people-picker dialog.
        editor.setText("@");
        editor.setSelection(1);
        AdapterView<?> people = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listview_friends);
        waitFor(() -> people.getAdapter().getCount() > 0);
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            // Finds the 版主 entry by name and clicks it through the list, the way a tap would.
            if (((Bms) people.getAdapter().getItem(i)).name.equals("版主")) {
                people.performItemClick(people.getAdapter().getView(i, null, people), i, 0);
                break;
            }
        }
        // The pick inserts the name followed by a space, and the editor keeps the picked user's
        // id, 10002, as its at-list.
        assertEquals("@版主 ", editor.getText().toString());
        assertEquals("10002", ((AtEditText) editor).getAtList());
    }

    @Test
    public void liveChatLetsAViewerBecomeTheCasterAndTalk() throws Exception {
        // Tapping the avatar takes the caster seat: the store's caster becomes 10001, and the
        // screen shows that user's nickname.
        main.get().findViewById(R.id.forum_cast).performClick();
        CastActivity cast = next(main.get(), CastActivity.class).get();
        pause(1000);
        cast.findViewById(R.id.cast_avatar).performClick();
        waitFor(() -> "10001".equals(server.store.db.getString("caster")));
        waitFor(() -> "迦勒底职员".equals(((TextView) cast.findViewById(R.id.cast_nickname)).getText().toString()));
        ((EditText) cast.findViewById(R.id.editor_input)).setText("大家好");
        // A message sent as caster must be stored in casts.
        cast.findViewById(R.id.editor_send).performClick();
        waitFor(() -> server.store.db.getJSONArray("casts").toString().contains("大家好"));
    }
}
