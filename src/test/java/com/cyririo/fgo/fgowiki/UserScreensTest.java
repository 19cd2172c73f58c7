/*
 * Tests the signed-in user's own screens in Robolectric against the stub server, checking results
 * both on screen and in the server's store, which user() reads live. start() runs before every
 * test, signing in and opening the profile tab, so each test begins there. Dialogs are searched
 * through their decor views and clicked by their visible text. The Gallery provider and
 * pickFromGallery answer the app's requests for a picture. Some tests change shared state (store
 * records, static fields of the app, Gallery.picture), and a few put parts of it back themselves.
 */
package com.cyririo.fgo.fgowiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The logged-in user's jobs on the "me" tab: avatar, profile, password, feedback, the user's own
 * lists, settings and the about and update prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest extends StubServerTestBase {
    /**
     * Replaced by start() before every test; tests reach the activity through main.get().
     */
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        // passwordDialogChecksTheRepeatThenSaves changes this password and then writes it back, so
        // later sign-ins still work.
        main = startLoggedIn("13800000001", "123456");
        main.get().findViewById(R.id.txt_profile).performClick();
        // Pausing and resuming runs the activity's pause and resume callbacks again while the
        // profile tab is shown.
        main.pause().resume();
    }

    /**
     * Store.byId hands back the array element itself, so put() on this object changes what the
     * server answers next, as the camera-after-album test relies on.
     */
    private JSONObject user() throws Exception {
        return server.store.byId("users", "user_id", "10001");
    }

    /** Clicks the view under root that shows the text, as a tap on it would. */
    static void clickText(View root, String text) {
        View found = find(root, text);
        // Fails with "no <text>" at this point rather than with a null pointer later.
        assertTrue("no " + text, found != null);
        found.performClick();
    }

    private static View find(View v, String text) {
        // Depth-first, each parent before its children and children in index order, so the first
        // match in that order wins; only the whole text counts, so "从相册选择" does not match
        // "从相册选择（不裁剪）".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static View dialog() {
        // A dialog must already have been shown; with none, getWindow is called on null.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** A picture in the gallery, as MediaStore answers for it: a content uri with its file. */
    static Uri galleryPicture() throws Exception {
        // A fresh 40×30 JPEG at quality 90, overwriting the previous call's file, so the app reads
        // a real image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Set before registering, because Gallery.query compares against this path and returns it
        // as DATA.
        Gallery.picture = file.getPath();
        // Registers Gallery under the MediaStore authority, so the app's content queries for media
        // URIs reach it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Ends in 77, the _ID of the one row Gallery returns, so the uri and the row agree.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "77");
    }

    /** The device's media store, as far as the app asks it: the file behind a picked picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; it must be set before
         * the app queries, or the path comparison hits null.
         */
        static String picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uri, projection, selection and order are all ignored: every query gets these two
            // columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // a look-up by path finds only the picture the store holds
            if (args == null || picture.equals(args[0])) {
                // Also returned for a query with no arguments; a query naming another path gets an
                // empty cursor.
                cursor.addRow(new Object[]{77, picture});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored: insert gives null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Answers the gallery that activity started for a result with the picture. */
    static void pickFromGallery(Activity activity) throws Exception {
        // The app must already have started the request; with none pending, .intent is read from
        // null.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Replying to that same intent routes the result to the request code the app used, with
        // the galleryPicture uri as the picked item.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
    }

    @Test
    public void avatarFromTheAlbumWithoutCropIsUploadedAndShown() throws Exception {
        main.get().findViewById(R.id.user_avatar).performClick();
        clickText(dialog(), "从相册选择（不裁剪）");
        pickFromGallery(main.get());
        // Store.saveFile serves every upload under this prefix, so the wait passes once the app's
        // upload has been stored on the user.
        waitFor(() -> user().getString("avatar_url").startsWith("http://upload.wiki.example/files/"));
        String url = user().getString("avatar_url");
        // The avatar view's tag is checked for the new url; url is copied to a final local so the
        // lambda can capture it.
        waitFor(() -> url.equals(main.get().findViewById(R.id.user_avatar).getTag()));
        assertEquals(url, UserInfo.shared().user.avatarUrl);
    }

    /** Answers the camera, then the crop it leads to, writing each picture where the app asks. */
    private void cameraAvatar() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        main.get().findViewById(R.id.user_avatar).performClick();
        clickText(dialog(), "拍照并裁剪");
        // The camera request must come first and the crop second; each is checked by its action in
        // that order.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, "com.android.camera.action.CROP"}) {
            Intent asked = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            assertEquals(action, asked.getAction());
            // The test writes a 40×30 JPEG to whatever uri the app passed as EXTRA_OUTPUT, through
            // the activity's content resolver.
            Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (java.io.OutputStream o = main.get().getContentResolver().openOutputStream(out)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
            }
            // The camera reply carries no data, since its picture already sits at EXTRA_OUTPUT;
            // the crop reply carries its output uri as data.
            shadowOf(main.get()).receiveResult(asked, Activity.RESULT_OK, action.equals(MediaStore.ACTION_IMAGE_CAPTURE) ? null : new Intent().setData(out));
        }
        waitFor(() -> user().getString("avatar_url").startsWith("http://upload.wiki.example/files/"));
    }

    @Test
    public void cameraAvatarOnANewInstallIsUploaded() throws Exception {
        cameraAvatar();
    }

    @Test
    public void cameraAvatarAfterAnAlbumWithoutCropIsCroppedAndUploaded() throws Exception {
        avatarFromTheAlbumWithoutCropIsUploadedAndShown();
        // The album upload left a /files/ URL here, so without clearing it the wait at the end of
        // cameraAvatar would pass before the camera picture is uploaded.
        user().put("avatar_url", "");
        cameraAvatar();
    }

    @Test
    public void profileDialogSavesTheIntro() throws Exception {
        main.get().findViewById(R.id.user_profile).performClick();
        View d = dialog();
        // Store.profile changes a nickname only while nick_alter is "1"; the dialog is expected to
        // match by disabling the field for this account.
        assertFalse(d.findViewById(R.id.alter_nickname).isEnabled());
        ((EditText) d.findViewById(R.id.alter_intro)).setText("新的签名");
        d.findViewById(R.id.btn_profile).performClick();
        // Store.profile writes intro only when the value sent is non-empty; afterwards the store
        // and the main screen's user_intro must both show it.
        waitFor(() -> "保存成功".equals(((TextView) d.findViewById(R.id.tucao_profile)).getText().toString()));
        assertEquals("新的签名", user().getString("intro"));
        assertEquals("新的签名", ((TextView) main.get().findViewById(R.id.user_intro)).getText().toString());
    }

    @Test
    public void passwordDialogChecksTheRepeatThenSaves() throws Exception {
        main.get().findViewById(R.id.user_password).performClick();
        View d = dialog();
        ((EditText) d.findViewById(R.id.alter_password)).setText("newpass1");
        ((EditText) d.findViewById(R.id.alter_confirm)).setText("newpass2");
        d.findViewById(R.id.btn_password).performClick();
        // Checked at once, without waitFor, so the mismatch text has to come from the dialog
        // itself, not from a server reply.
        assertEquals("两次输入的密码不一致", ((TextView) d.findViewById(R.id.tucao_password)).getText().toString());
        ((EditText) d.findViewById(R.id.alter_confirm)).setText("newpass1");
        d.findViewById(R.id.btn_password).performClick();
        // The store's resetpwd rejects fewer than six characters; newpass1 has eight.
        waitFor(() -> "保存成功".equals(((TextView) d.findViewById(R.id.tucao_password)).getText().toString()));
        assertEquals("newpass1", user().getString("password"));
        user().put("password", "123456");
    }

    @Test
    public void feedbackDialogThanksTheUser() throws Exception {
        main.get().findViewById(R.id.feedback).performClick();
        View d = dialog();
        ((EditText) d.findViewById(R.id.alter_feedback)).setText("希望增加夜间模式");
        d.findViewById(R.id.btn_feedback).performClick();
        waitFor(() -> "感谢你的反馈".equals(((TextView) d.findViewById(R.id.tucao_feedback)).getText().toString()));
        JSONArray all = server.store.db.getJSONArray("feedback");
        // The store appends feedback at the end of its array, so the newest entry is at length -
        // 1.
        assertEquals("希望增加夜间模式", all.getJSONObject(all.length() - 1).getString("content"));
    }

    /** Opens a list of the user's from the "me" tab, opens its first item, then deletes it. */
    private <T extends Activity> void openAndDeleteFirst(int entry, Class<T> screen, int list, int select, int delete,
            Class<? extends Activity> opens) throws Exception {
        // Fixed order: open the list, open item 0 and check the screen it starts, turn on
        // selecting, select item 0, delete, confirm, then wait for the list to shrink by one.
        main.get().findViewById(entry).performClick();
        T activity = next(main.get(), screen).get();
        AbsListView listView = activity.findViewById(list);
        // Items come from the server, so the adapter must exist and hold items before they are
        // counted.
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
        int count = listView.getAdapter().getCount();
        shadowOf(listView).performItemClick(0);
        // Outside select mode a tap is expected to start the opens screen; getNextStartedActivity
        // takes that intent off the queue.
        assertEquals(opens.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(select).performClick();
        // After the select button, the same tap is expected to mark item 0 instead of opening it,
        // so the prompt counts 1 item.
        shadowOf(listView).performItemClick(0);
        activity.findViewById(delete).performClick();
        View confirm = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("确定删除选中的 1 项吗？", ((TextView) confirm.findViewById(R.id.confirm_info)).getText().toString());
        confirm.findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> listView.getAdapter().getCount() == count - 1);
    }

    @Test
    public void myThreadsOpenAndDelete() throws Exception {
        openAndDeleteFirst(R.id.user_threads, UserPostActivity.class, R.id.listview_userpost, R.id.userpost_select,
                R.id.userpost_delete, ThreadActivity.class);
        // Store.userPosts inserts each of the user's posts at index 0, so item 0 is the last of
        // them in the seed, expected to be post 503.
        waitFor(() -> server.store.byId("posts", "id", "503") == null);
    }

    @Test
    public void myCommentsOpenAndDelete() throws Exception {
        openAndDeleteFirst(R.id.user_comments, UserCommentActivity.class, R.id.listview_usercomment, R.id.usercomment_select,
                R.id.usercomment_delete, ReplyActivity.class);
        // userComments orders the same way, so the deleted comment is expected to be 7006.
        waitFor(() -> server.store.byId("comments", "id", "7006") == null);
    }

    @Test
    public void myCollectionOpenAndRemove() throws Exception {
        openAndDeleteFirst(R.id.user_collection, UserCollectionActivity.class, R.id.listview_usercollection,
                R.id.usercollection_select, R.id.usercollection_delete, ThreadActivity.class);
        // Store.collection lists the entries reversed and removes the matching one; one remaining
        // means this user starts with two.
        waitFor(() -> user().getJSONArray("collection").length() == 1);
    }

    @Test
    public void myCollectionAfterAServerErrorShowsItsEmptyView() throws Exception {
        // A string element makes the store's list() throw while reading the collection, and
        // Store.api turns only Fail into a reply, so this request does not get a normal answer.
        user().put("collection", new JSONArray().put("unreadable"));
        main.get().findViewById(R.id.user_collection).performClick();
        UserCollectionActivity collection = next(main.get(), UserCollectionActivity.class).get();
        waitFor(() -> "网络错误，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // The list stays hidden and the screen stays open instead of closing.
        assertFalse(collection.findViewById(R.id.listview_usercollection).isShown());
        assertFalse(collection.isFinishing());
    }

    @Test
    public void myPhotosOpenAndDelete() throws Exception {
        openAndDeleteFirst(R.id.user_photo, UserPhotoActivity.class, R.id.gridview_userphoto, R.id.userphoto_select,
                R.id.userphoto_delete, PhotoActivity.class);
        // The album is listed reversed and delete drops the matching id; none remaining means this
        // user starts with one picture.
        waitFor(() -> user().getJSONArray("album").length() == 0);
    }

    @Test
    public void settingsAreSavedAndTheSplashPictureShowsAtTheNextStart() throws Exception {
        main.get().findViewById(R.id.btn_misc).performClick();
        MiscActivity misc = next(main.get(), MiscActivity.class).get();
        ((Switch) misc.findViewById(R.id.ring_bell)).setChecked(true);
        // Turning the switch on is expected to be saved at once: the store's sets action writes a
        // config entry, and its JSON text is searched for ring_bell with value "1".
        waitFor(() -> user().getJSONArray("confs").toString().contains("\"config_name\":\"ring_bell\",\"config_value\":\"1\""));
        misc.findViewById(R.id.user_splash).performClick();
        clickText(dialog(), "从相册选择");
        pickFromGallery(misc);
        waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> user().getJSONArray("confs").toString().contains("splash"));
        // Constants.ringBell is static and outlives this test in the process, so it is set back to
        // false.
        Constants.ringBell = false;

        // the start after this one saves the picture, the one after shows it
        UserInfo.instance = null;
        AppStartTest.launch();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // getPreferences is keyed to SplashActivity's class, so this reads what the earlier start
        // saved; "" when nothing was saved, which fails the next check.
        String url = splash.get().getPreferences(Activity.MODE_PRIVATE).getString("splash", "");
        assertTrue(url.startsWith("http://upload.wiki.example/files/"));
        assertEquals(url, splash.get().findViewById(R.id.splash_image).getTag());
    }

    @Test
    public void clearingTheDataCacheEmptiesItUnderTheAppFolder() throws Exception {
        // the tabs' first loads write their cache meanwhile
        pause(1500);
        // The data cache folder under the app directory; mkdirs creates it when the first loads
        // have not.
        File data = new File(Constants.DIR_APP + "/FGOwiki/data");
        data.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(data, "cached.bk"))) {
            // 2048 zero bytes, so the size line cannot read 0B before clearing.
            out.write(new byte[2048]);
        }
        main.get().findViewById(R.id.btn_misc).performClick();
        MiscActivity misc = next(main.get(), MiscActivity.class).get();
        TextView sizes = misc.findViewById(R.id.cache_size);
        assertFalse(sizes.getText().toString().startsWith("数据缓存 0B"));
        misc.findViewById(R.id.clear_cache).performClick();
        // Position 0 of the clear menu is expected to clear the data cache, with no waitFor, so
        // the toast, the deleted file and the 0B label must all follow at once.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(data, "cached.bk").exists());
        assertTrue(sizes.getText().toString().startsWith("数据缓存 0B"));
    }

    @Test
    public void aboutAndTheHomeTabOfferANewerVersion() throws Exception {
        // The first entry of the custom confs is the version the app compares against; 2.0 is
        // written to the live store so the next start sees a newer one.
        JSONObject version = server.store.db.getJSONObject("custom").getJSONArray("confs").getJSONObject(0);
        version.put("value", "2.0");
        try {
            UserInfo.instance = null;
            MainActivity newer = AppStartTest.launch().get();
            View prompt = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
            assertEquals("发现新版本 2.0，是否更新？", ((TextView) prompt.findViewById(R.id.confirm_info)).getText().toString());
            prompt.findViewById(R.id.dialog_ok).performClick();
            // OK is expected to start an activity whose data is the download url.
            assertEquals("http://wiki.example/app/download", shadowOf(newer).getNextStartedActivity().getDataString());

            newer.findViewById(R.id.about).performClick();
            TextView update = dialog().findViewById(R.id.alter_update);
            assertEquals("发现新版本 2.0，是否更新？", update.getText().toString());
        } finally {
            // Runs even when an assertion fails, so later reads of the store see 1.9.
            version.put("value", "1.9");
        }
    }
}
