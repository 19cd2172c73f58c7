/*
 * Exercises the social screens against the stub server as account 10001, which start logs in
 * before each test. Most tests seed or read the users table through the user helper, open a screen
 * with the app's own openActivity calls and next, then wait for the store to change. Several tests
 * edit the store before any screen opens, so the app reads the seeded friends, confs or space
 * setting on its first request. One test logs 10001 out and relaunches as the moderator, to see a
 * message from the other side.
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Profiles, blocking, user spaces, private messages between two accounts, conversations and the
 * blacklist.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends StubServerTestBase {
    /**
     * Set by start for each test; blacklistRemovesABlock replaces it with a relaunch.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        // The login 13800000001 is user 10001 in the store, the id the tests below check.
        main = startLoggedIn("13800000001", "123456");
    }

    private UserInfoActivity profile(String userId) throws Exception {
        UserInfoActivity.openActivity(main.get(), userId);
        UserInfoActivity info = next(main.get(), UserInfoActivity.class).get();
        // A non-empty nickname shows the profile reply has been shown, so callers can read the
        // other fields.
        waitFor(() -> !((TextView) info.findViewById(R.id.userinfo_nickname)).getText().toString().isEmpty());
        return info;
    }

    private JSONObject user(String id) {
        // The stored user row itself; puts into it change what the server sends on its next reply.
        return server.store.byId("users", "user_id", id);
    }

    @Test
    public void profileShowsTheUserAndOpensTheirThreads() throws Exception {
        UserInfoActivity info = profile("10002");
        assertEquals("版主", ((TextView) info.findViewById(R.id.userinfo_nickname)).getText().toString());
        assertEquals("维护讨论区秩序", ((TextView) info.findViewById(R.id.userinfo_intro)).getText().toString());
        android.view.ViewGroup recent = info.findViewById(R.id.userinfo_recent);
        waitFor(() -> recent.getChildCount() > 0);
        // The first recent thread must open ThreadActivity from the profile screen.
        recent.getChildAt(0).performClick();
        assertEquals(ThreadActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aProfileThatFailsToLoadOffersARetry() throws Exception {
        // Taking level out of the stored user makes the profile load fail, so the retry button
        // shows. The same value goes back in before the tap, so the retry succeeds.
        Object level = user("10002").remove("level");
        UserInfoActivity.openActivity(main.get(), "10002");
        UserInfoActivity info = next(main.get(), UserInfoActivity.class).get();
        View retry = info.findViewById(R.id.id_btn_retry);
        waitFor(retry::isShown);
        user("10002").put("level", level);
        retry.performClick();
        waitFor(() -> "版主".equals(((TextView) info.findViewById(R.id.userinfo_nickname)).getText().toString()));
    }

    @Test
    public void blockingFromTheProfileIsSavedAndUndone() throws Exception {
        UserInfoActivity info = profile("10002");
        View block = info.findViewById(R.id.userinfo_block);
        block.performClick();
        // Blocking stores a conf whose config_value is the blocked id in user 10001's confs; the
        // app also keeps it in UserInfo's blockUsers map.
        waitFor(() -> user("10001").getJSONArray("confs").toString().contains("\"config_value\":\"10002\""));
        assertTrue(UserInfo.shared().blockUsers.containsKey("10002"));
        // A second tap on the same button removes the conf again.
        block.performClick();
        waitFor(() -> !user("10001").getJSONArray("confs").toString().contains("\"config_value\":\"10002\""));
    }

    @Test
    public void aSpaceClosedToOthersLocksItsEditorAndItsOwnerSetsPrivacy() throws Exception {
        // A space conf with value self closes 10002's space to others, so its editor shows the
        // closed hint instead of taking input.
        user("10002").getJSONArray("confs").put(new JSONObject().put("config_name", "space").put("config_value", "self").put("config_remark", ""));
        UserInfoActivity other = profile("10002");
        other.findViewById(R.id.userinfo_note).performClick();
        waitFor(() -> "空间已关闭".equals(String.valueOf(((EditText) other.findViewById(R.id.editor_input)).getHint())));

        UserInfoActivity mine = profile("10001");
        mine.findViewById(R.id.userinfo_note).performClick();
        pause(500);
        // The note is tapped twice with a pause between; the menu read next is the latest
        // PopupMenu the app showed.
        mine.findViewById(R.id.userinfo_note).performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called with the friend item, as choosing it in the menu would, and the
        // app saves space as friend.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.space_menu_friend));
        waitFor(() -> user("10001").getJSONArray("confs").toString().contains("\"config_name\":\"space\",\"config_value\":\"friend\""));
    }

    @Test
    public void privateMessageReachesTheOtherAccountWhoseBellRingsAtStart() throws Exception {
        UserInfoActivity info = profile("10002");
        info.findViewById(R.id.userinfo_contact).performClick();
        MessageActivity chat = next(info, MessageActivity.class).get();
        pause(500);
        ((EditText) chat.findViewById(R.id.editor_input)).setText("你好，版主");
        chat.findViewById(R.id.editor_send).performClick();
        // The message is stored in the server's chats array; the list check below waits for it to
        // appear on the sender's screen.
        waitFor(() -> server.store.db.getJSONArray("chats").toString().contains("你好，版主"));
        AdapterView<?> messages = chat.findViewById(R.id.listview_message);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0);

        // the moderator starts the app
        new DataUser().logout();
        waitFor(() -> UserInfo.shared().user == null);
        logIn("mod@wiki.example", "654321");
        // Clearing UserInfo makes the relaunch start from the moderator's login, so its bell
        // reflects the message waiting for them.
        UserInfo.instance = null;
        MainActivity theirs = AppStartTest.launch().get();
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.bell).getVisibility());
        theirs.findViewById(R.id.bell).performClick();
        UserMessageActivity conversations = next(theirs, UserMessageActivity.class).get();
        ((android.support.design.widget.TabLayout) conversations.findViewById(R.id.usermessage_type)).getTabAt(1).select();
        AdapterView<?> list = conversations.findViewById(R.id.listview_usermessage);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
    }

    @Test
    public void friendsChatWithPhotos() throws Exception {
        // A friendship with status 1 is seeded, so the chat offers its add button and photo
        // upload.
        user("10001").put("friends", new org.json.JSONArray().put(new JSONObject().put("friend_id", "10002").put("status", "1")
                .put("chat_id", "0").put("update_time", "2026-12-15 10:00:00")));
        UserInfoActivity info = profile("10002");
        info.findViewById(R.id.userinfo_contact).performClick();
        MessageActivity chat = next(info, MessageActivity.class).get();
        // The add button is checked only after the chat has set it enabled and visible.
        waitFor(() -> chat.findViewById(R.id.editor_add).isEnabled() && chat.findViewById(R.id.editor_add).getVisibility() == View.VISIBLE);
        pause(500);
        chat.findViewById(R.id.editor_add).performClick();
        chat.findViewById(R.id.editor_upload).performClick();
        // Picks the gallery option in the upload dialog; pickFromGallery then supplies an image as
        // the system picker would.
        UserScreensTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
        UserScreensTest.pickFromGallery(chat);
        ((EditText) chat.findViewById(R.id.editor_input)).setText("看图");
        chat.findViewById(R.id.editor_send).performClick();
        waitFor(() -> server.store.db.getJSONArray("chats").toString().contains("看图"));
        JSONObject sent = server.store.db.getJSONArray("chats").getJSONObject(0);
        // The image can land after the text, so the first chat's imgs array is polled until it
        // holds one.
        waitFor(() -> sent.getJSONArray("imgs").length() == 1);
    }

    @Test
    public void conversationsAddAFriendByLongPress() throws Exception {
        // Status 0 marks the friendship as not yet accepted, which the long press below changes to
        // 1.
        user("10001").put("friends", new org.json.JSONArray().put(new JSONObject().put("friend_id", "10002").put("status", "0")
                .put("chat_id", "0").put("update_time", "2026-12-15 10:00:00")));
        main.get().findViewById(R.id.txt_profile).performClick();
        main.pause().resume();
        main.get().findViewById(R.id.user_messages).performClick();
        UserMessageActivity conversations = next(main.get(), UserMessageActivity.class).get();
        ((android.support.design.widget.TabLayout) conversations.findViewById(R.id.usermessage_type)).getTabAt(1).select();
        AdapterView<?> list = conversations.findViewById(R.id.listview_usermessage);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        // The long-click listener is called directly with row 1's freshly built view, position 1
        // and id 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 0);
        UserScreensTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "加为好友");
        waitFor(() -> user("10001").getJSONArray("friends").getJSONObject(0).getString("status").equals("1"));
    }

    @Test
    public void blacklistRemovesABlock() throws Exception {
        // A block_user conf for 10002 is seeded, and the app is relaunched below so it reads the
        // blacklist at start.
        user("10001").getJSONArray("confs").put(new JSONObject().put("config_name", "block_user").put("config_value", "10002").put("config_remark", "版主"));
        UserInfo.instance = null;
        main = AppStartTest.launch();
        main.get().findViewById(R.id.txt_profile).performClick();
        main.pause().resume();
        main.get().findViewById(R.id.user_blacklist).performClick();
        UserBlockActivity blacklist = next(main.get(), UserBlockActivity.class).get();
        ((android.support.design.widget.TabLayout) blacklist.findViewById(R.id.userblock_type)).getTabAt(1).select();
        AdapterView<?> list = blacklist.findViewById(R.id.listview_userblock);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        // Tapping row 1 opens the options dialog; choosing the remove option deletes every
        // block_user conf in the seed, which has only this one.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        UserScreensTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "移出黑名单");
        waitFor(() -> !user("10001").getJSONArray("confs").toString().contains("block_user"));
    }
}
