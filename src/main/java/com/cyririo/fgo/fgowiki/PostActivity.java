/*
 * Builds the screen for composing a new forum topic from a title, a body, optional vote text, a
 * category chip and up to four photos, with an emoji pager alongside. onCreate finds the views,
 * builds the chips from stored categories, attaches the emoji adapter and locks the editor
 * according to the current user's state. Sending posts the text as task 14, and the shared
 * jsonCallback then sends votes as task 73 and starts the photo uploads. Each upload is task 22,
 * and its response calls doUpload again until no slot path remains, then the screen finishes.
 * Photo slots are filled from camera or album results in onActivityResult, steered by
 * currentPhoto, while three flags track which input panel is open.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PostActivity extends BaseActivity implements View.OnClickListener {

    private EditText editor, editorTitle, editorVotes;
    private ImageView btnAdd, btnSend, btnEmoji, btnChart;
    private TextView btnUpload, btnUsers, postTitle, postBack;
    /**
     * Joined with commas into the submit request's images parameter; this same list instance is
     * handed to UserPhotoAdapter in initPhoto.
     */
    private List<String> images;
    private ProgressBar postSpinner;

    private ViewPager mEmojiViewPager;
    private RelativeLayout mEmojiContain;
    private LinearLayout mPointContain, photoContainer, userContainer, uploadContainer;
    private ImageView photoViewA, photoViewB, photoViewC, photoViewD;

    /**
     * Each panel flag is true while its panel is visible, and the showOrHide methods flip it.
     * Callers set a flag to true and then toggle to force that panel closed. lvInited makes
     * initPhoto build the grid adapter only once.
     */
    private boolean isEmojiShow = false, isPhotoShow = false, isVoteShow = false, lvInited = false;
    /**
     * Slot selector from 1 to 4 for A to D, set before picking or deleting a photo; setPhoto
     * ignores any other value, including the initial 0.
     */
    private int currentPhoto;
    /**
     * A null path marks an empty slot; doUpload consumes the paths in A, B, C, D order and nulls
     * each one it sends.
     */
    private String photoPathA, photoPathB, photoPathC, photoPathD;
    private GridView userPhotos;
    private WrapLayout postFcats;
    private List<TextView> fcats;
    /**
     * Stays empty until a category chip is tapped, and is sent as the submit request's cat
     * parameter.
     */
    private String forumId, forumTitle, fcat = "";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // init must run first, because initFcats, initEmoji and setEditorStatus all use views that
        // init looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        setStatusBarColor();
        init();
        initFcats();
        initEmoji();
        setEditorStatus();
    }

    /**
     * Reads the forum id and title passed by openActivity, then finds every view and routes clicks
     * on buttons, the body editor and the four photo thumbnails to onClick.
     */
    public void init(){
        Intent intent = getIntent();
        forumId = intent.getStringExtra("forum");
        forumTitle = intent.getStringExtra("title");
        postTitle   = (TextView) findViewById(R.id.post_title);
        postBack    = (TextView) findViewById(R.id.post_back);
        // The header keeps its layout text when the passed title is empty; isEmpty is called on
        // it, so the extra must be present.
        if(!forumTitle.isEmpty()){
            postTitle.setText(forumTitle);
        }
        // Tapping either the header title or the back label finishes the activity; see the shared
        // case in onClick.
        postTitle.setOnClickListener(this);
        postBack.setOnClickListener(this);
        images      = new ArrayList<>();
        postSpinner = (ProgressBar)findViewById(R.id.post_spinner);
        btnAdd      = (ImageView) findViewById(R.id.post_add);
        btnSend     = (ImageView) findViewById(R.id.post_send);
        btnEmoji    = (ImageView) findViewById(R.id.post_emoji);
        btnUpload   = (TextView) findViewById(R.id.post_upload);
        btnUsers    = (TextView) findViewById(R.id.post_users);
        btnChart    = (ImageView) findViewById(R.id.post_chart);
        postFcats   = (WrapLayout) findViewById(R.id.post_fcats);
        mEmojiViewPager    = (ViewPager) findViewById(R.id.post_emoji_pager);
        mPointContain      = (LinearLayout) findViewById(R.id.post_emoji_pointer);
        mEmojiContain      = (RelativeLayout) findViewById(R.id.post_emoji_container);
        photoContainer     = (LinearLayout) findViewById(R.id.post_photos);
        userContainer      = (LinearLayout) findViewById(R.id.post_userphotos);
        uploadContainer    = (LinearLayout) findViewById(R.id.post_uploads);

        photoViewA      = (ImageView) findViewById(R.id.post_photo_a);
        photoViewB      = (ImageView) findViewById(R.id.post_photo_b);
        photoViewC      = (ImageView) findViewById(R.id.post_photo_c);
        photoViewD      = (ImageView) findViewById(R.id.post_photo_d);
        editorTitle     = (EditText) findViewById(R.id.post_editor_title);
        editor          = (EditText) findViewById(R.id.post_editor_content);
        editorVotes     = (EditText) findViewById(R.id.post_votes);

        userPhotos  = (GridView) findViewById(R.id.user_photos);
        btnAdd.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnEmoji.setOnClickListener(this);
        btnUpload.setOnClickListener(this);
        btnUsers.setOnClickListener(this);
        btnChart.setOnClickListener(this);
        editor.setOnClickListener(this);
        photoViewA.setOnClickListener(this);
        photoViewB.setOnClickListener(this);
        photoViewC.setOnClickListener(this);
        photoViewD.setOnClickListener(this);
    }

    /**
     * Adds one 25dp-high chip to the wrap layout for each stored category, keeping them in fcats
     * so a tap can reset them all before highlighting the tapped one.
     */
    private void initFcats(){
        fcats = new ArrayList<>();
        List<DataForum.Fcat> data = Storage.shared().getFcats();
        for(int i=0;i<data.size();i++){
            TextView catText = new TextView(this);
            WrapLayout.LayoutParams textParams = new WrapLayout.LayoutParams(WrapLayout.LayoutParams.WRAP_CONTENT, dp2px(25));
            catText.setBackground(getResources().getDrawable(R.drawable.background_avatar));
            catText.setTextColor(getResources().getColor(R.color.textGray));
            catText.setGravity(Gravity.CENTER);
            catText.setTextSize(14);
            catText.setPadding(dp2px(5), 0, dp2px(5), 0);
            catText.setText(data.get(i).name);
            // The category id rides in the view tag, and the click handler reads it back with
            // toString into fcat.
            catText.setTag(data.get(i).id);
            catText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView cat = (TextView)v;
                    // Resetting every chip first leaves only the tapped chip highlighted, so just
                    // one category ever looks selected.
                    clearFcats();
                    cat.setBackground(getResources().getDrawable(R.drawable.background_selected));
                    cat.setTextColor(getResources().getColor(R.color.textWhite));
                    fcat = cat.getTag().toString();
                }
            });
            postFcats.addView(catText, textParams);
            fcats.add(catText);
        }
    }

    private void clearFcats(){
        for(int i=0;i<fcats.size();i++){
            TextView cat = fcats.get(i);
            cat.setBackground(getResources().getDrawable(R.drawable.background_avatar));
            cat.setTextColor(getResources().getColor(R.color.textGray));
        }
    }

    private void initEmoji() {
        EmojiAdapter adapter = new EmojiAdapter(this, editor, mEmojiViewPager, mPointContain);
        mEmojiViewPager.setAdapter(adapter);
    }

    /**
     * Shows the user's photo grid and hides the upload row; the adapter is created on the first
     * call only, and later taps reuse it.
     */
    public void initPhoto(){
        userContainer.setVisibility(View.VISIBLE);
        uploadContainer.setVisibility(View.GONE);
        if(!lvInited){
            lvInited = true;
            UserPhotoAdapter adapter = new UserPhotoAdapter(images, userPhotos, this);
            userPhotos.setAdapter(adapter);
        }
    }

    /**
     * Checks three conditions in order: no logged-in user, nickAlter set, then a non-null
     * blockTime. The first match disables add, emoji, send and both editors and puts the matching
     * hint centred on a light background. A user matching none of them keeps everything enabled.
     */
    private void setEditorStatus(){
        if(UserInfo.shared().user == null){
            btnAdd.setEnabled(false);
            btnEmoji.setEnabled(false);
            btnSend.setEnabled(false);
            editorTitle.setEnabled(false);
            editorTitle.setHint(getResources().getString(R.string.text_hint_login));
            editorTitle.setBackgroundColor(getResources().getColor(R.color.colorLight));
            editorTitle.setGravity(Gravity.CENTER);
            editor.setEnabled(false);
            editor.setHint(getResources().getString(R.string.text_hint_login));
            editor.setBackgroundColor(getResources().getColor(R.color.colorLight));
            editor.setGravity(Gravity.CENTER);
        }else if(UserInfo.shared().user.nickAlter) {
            btnAdd.setEnabled(false);
            btnEmoji.setEnabled(false);
            btnSend.setEnabled(false);
            editorTitle.setEnabled(false);
            editorTitle.setHint(getResources().getString(R.string.text_hint_nickname));
            editorTitle.setBackgroundColor(getResources().getColor(R.color.colorLight));
            editorTitle.setGravity(Gravity.CENTER);
            editor.setEnabled(false);
            editor.setHint(getResources().getString(R.string.text_hint_nickname));
            editor.setBackgroundColor(getResources().getColor(R.color.colorLight));
            editor.setGravity(Gravity.CENTER);
        }else if(UserInfo.shared().user.blockTime != null){
            btnAdd.setEnabled(false);
            btnEmoji.setEnabled(false);
            btnSend.setEnabled(false);
            editorTitle.setEnabled(false);
            // The mute hint is a format string, and blockTime is substituted into it.
            editorTitle.setHint(String.format(getResources().getString(R.string.text_hint_mute), UserInfo.shared().user.blockTime));
            editorTitle.setBackgroundColor(getResources().getColor(R.color.colorLight));
            editorTitle.setGravity(Gravity.CENTER);

            editor.setEnabled(false);
            editor.setHint(String.format(getResources().getString(R.string.text_hint_mute), UserInfo.shared().user.blockTime));
            editor.setBackgroundColor(getResources().getColor(R.color.colorLight));
            editor.setGravity(Gravity.CENTER);
        }
        // The vote button is removed unless the current forum is marked isVip, independent of the
        // user checks above.
        if(!UserInfo.shared().forum.isVip){
            btnChart.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v){
        // Panel buttons toggle their own panel and force the other two closed by setting their
        // flag true and toggling. For example, post_add with all flags false shows photos, then
        // sets isEmojiShow true, and the toggle hides emoji and leaves the flag false.
        switch (v.getId()){
            case R.id.post_add:
                showOrHidePhotos();
                isEmojiShow = true;
                showOrHideFace();
                isVoteShow = true;
                showOrHideVotes();
                hideSoftInput();
                break;
            case R.id.post_send:
                // The send button stays hidden behind the spinner until jsonCallback restores it
                // on failure, which blocks double submits.
                btnSend.setVisibility(View.GONE);
                postSpinner.setVisibility(View.VISIBLE);
                postSubmit();
                break;
            case R.id.post_emoji:
                showOrHideFace();
                isPhotoShow = true;
                showOrHidePhotos();
                isVoteShow = true;
                showOrHideVotes();
                hideSoftInput();
                break;
            case R.id.post_upload:
                // Picks the first hidden thumbnail in A to D order as the target slot; when all
                // four are visible, the break leaves the tap doing nothing.
                if(photoViewA.getVisibility() == View.GONE){
                    currentPhoto = 1;
                }else if(photoViewB.getVisibility() == View.GONE){
                    currentPhoto = 2;
                }else if(photoViewC.getVisibility() == View.GONE){
                    currentPhoto = 3;
                }else if(photoViewD.getVisibility() == View.GONE){
                    currentPhoto = 4;
                }else{
                    break;
                }
                hideUsers();
                // The first tap only reveals the upload row, and a tap while it is already visible
                // opens the camera or album sheet.
                if(uploadContainer.getVisibility() == View.GONE){
                    uploadContainer.setVisibility(View.VISIBLE);
                }else{
                    photoOptions();
                }
                break;
            case R.id.post_users:
                hideUploads();
                initPhoto();
                break;
            case R.id.post_photo_a:
                currentPhoto = 1;
                deleteOptions();
                break;
            case R.id.post_photo_b:
                currentPhoto = 2;
                deleteOptions();
                break;
            case R.id.post_photo_c:
                currentPhoto = 3;
                deleteOptions();
                break;
            case R.id.post_photo_d:
                currentPhoto = 4;
                deleteOptions();
                break;
            case R.id.post_chart:
                showOrHideVotes();
                isEmojiShow = true;
                showOrHideFace();
                isPhotoShow = true;
                showOrHidePhotos();
                hideSoftInput();
                break;
            case R.id.post_back:
            case R.id.post_title:
                finish();
                break;
            // Tapping the body editor closes all three panels through the same force-close
            // pattern.
            case R.id.post_editor_content:
                isEmojiShow = true;
                showOrHideFace();
                isPhotoShow = true;
                showOrHidePhotos();
                isVoteShow = true;
                showOrHideVotes();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the topic as task 14 with forum, category, title, body and image list; the response is
     * handled in jsonCallback's case 14.
     */
    private void postSubmit() {
        // Every ASCII '+' in the title and body is replaced with the fullwidth '＋' before sending.
        String title = editorTitle.getText().toString().replace("+", "＋");
        String content = editor.getText().toString().replace("+", "＋");
        // An empty list joins to an empty string, so the images parameter is always set.
        String imgs  = TextUtils.join(",",images);

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(14);
        jsonTask.setUri("/topic/forum");
        jsonTask.setParam("action", "submit");
        jsonTask.setParam("forum", forumId);
        jsonTask.setParam("cat", fcat);
        jsonTask.setParam("title", title);
        jsonTask.setParam("content", content);
        jsonTask.setParam("images", imgs);
        // The manager is initialised before every request in this class, not just the first.
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, new jsonCallback());
    }

    /**
     * One callback class serves the submit (14), vote (73) and upload (22) tasks and branches on
     * the task's unique id after the common error checks.
     */
    public class jsonCallback implements ExecuteTaskManager.GetExcuteTaskCallback {

        @Override
        public void onDataLoaded(ExecuteTask executeTask){
            // A null task returns without restoring the send button, so the spinner keeps showing.
            if(executeTask == null){
                return;
            }
            // A negative status or missing result counts as a network failure: the send button
            // comes back and an HTTP error toast appears.
            if (executeTask.getStatus() < 0 || executeTask.getResult() == null) {
                btnSend.setVisibility(View.VISIBLE);
                postSpinner.setVisibility(View.GONE);
                makeToast(getResources().getString(R.string.text_http_error));
                return;
            }
            try{
                JSONObject jsonObject = (JSONObject)executeTask.getResult();
                JSONObject data;
                // Any response code other than "1000" is a server rejection; its "m" message is
                // shown and sending is re-enabled.
                if(!jsonObject.getString("c").equals("1000")){
                    makeToast(jsonObject.getString("m"));
                    btnSend.setVisibility(View.VISIBLE);
                    postSpinner.setVisibility(View.GONE);
                    return;
                }
                // A successful vote response (73) matches no case and changes nothing.
                int returnID = executeTask.getUniqueID();
                switch (returnID){
                    case 14:
                        // data.id is the new topic's id; votes and photo uploads are tied to it.
                        data = ((JSONObject)executeTask.getResult()).getJSONObject("data");
                        makeToast(getResources().getString(R.string.text_post_success));
                        editor.getText().clear();
                        editorTitle.getText().clear();
                        hideSoftInput();
                        if(isEmojiShow){
                            showOrHideFace();
                        }
                        if(isPhotoShow){
                            showOrHidePhotos();
                        }
                        doVotes(data.getString("id"));
                        // With no photo selected the screen closes at once; otherwise the first
                        // upload starts and the chain continues in case 22.
                        if(photoPathA == null && photoPathB == null && photoPathC == null && photoPathD == null){
                            finish();
                        }else{
                            makeToast(getResources().getString(R.string.text_post_uploading));
                            doUpload(data.getString("id"));
                        }
                        break;
                    case 22:
                        if(photoPathA == null && photoPathB == null && photoPathC == null && photoPathD == null){
                            finish();
                        }else{
                            // The topic id comes from the finished upload's own "id" parameter, so
                            // each upload response starts the next slot.
                            doUpload(executeTask.getTaskParam().get("id").toString());
                        }
                        break;
                }
            }catch(Exception e){
                btnSend.setVisibility(View.VISIBLE);
                postSpinner.setVisibility(View.GONE);
                makeToast(getResources().getString(R.string.text_json_error));
            }
        }
    }

    /**
     * Does nothing when the vote field is empty; otherwise it sends the raw field text as task 73
     * for the given topic.
     */
    private void doVotes(String id){
        String votes = editorVotes.getText().toString();
        if (!votes.isEmpty()){
            JsonTask jsonTask = new JsonTask();
            jsonTask.setUniqueID(73);
            jsonTask.setUri("/topic/forum");
            jsonTask.setParam("action", "votes");
            jsonTask.setParam("id", id);
            jsonTask.setParam("votes", votes);
            ExecuteTaskManager.getInstance().init();
            ExecuteTaskManager.getInstance().getData(jsonTask, new jsonCallback());
        }
    }

    /**
     * Uploads only the first non-null slot and nulls it, so each call sends one photo. With A and
     * C set, the first call sends A as slot "1", its response sends C as slot "3", and the next
     * response finds all null and finishes.
     */
    public void doUpload(String id){
        if (photoPathA != null) {
            uploadPhoto(id, photoPathA, "1");
            photoPathA = null;
        } else if (photoPathB != null) {
            uploadPhoto(id, photoPathB, "2");
            photoPathB = null;
        } else if (photoPathC != null) {
            uploadPhoto(id, photoPathC, "3");
            photoPathC = null;
        } else if (photoPathD != null) {
            uploadPhoto(id, photoPathD, "4");
            photoPathD = null;
        }
    }

    /**
     * Task 22 with the topic id as "id"; slot is the thumbnail position "1" to "4", matching
     * doUpload's order.
     */
    public void uploadPhoto(String reply, String file, String slot){
        UploadTask uploadTask = new UploadTask();
        uploadTask.setUniqueID(22);
        uploadTask.setFilename(file);
        uploadTask.setParam("id", reply);
        uploadTask.setParam("a", "bases");
        uploadTask.setParam("b", "post");
        uploadTask.setParam("from", "app");
        uploadTask.setParam("slot", slot);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(uploadTask, new jsonCallback());
    }

    public void hideUsers(){
        userContainer.setVisibility(View.GONE);
    }

    public void hideUploads(){
        uploadContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the photo row when isPhotoShow was false, hides it when it was true, then flips the
     * flag.
     */
    private void showOrHidePhotos() {
        if (isPhotoShow) {
            photoContainer.setVisibility(View.GONE);
        } else {
            photoContainer.setVisibility(View.VISIBLE);
        }
        isPhotoShow = !isPhotoShow;
    }

    /**
     * Same toggle as the photo row, applied to the emoji container and isEmojiShow.
     */
    private void showOrHideFace() {
        if (isEmojiShow) {
            mEmojiContain.setVisibility(View.GONE);
        } else {
            mEmojiContain.setVisibility(View.VISIBLE);
        }
        isEmojiShow = !isEmojiShow;
    }

    /**
     * Same toggle for the vote text field and isVoteShow.
     */
    private void showOrHideVotes(){
        if (isVoteShow) {
            editorVotes.setVisibility(View.GONE);
        } else {
            editorVotes.setVisibility(View.VISIBLE);
        }
        isVoteShow = !isVoteShow;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 (cancelled) returns before any slot changes and skips super.
        if (resultCode == 0) return;
        // 拍照
        if (requestCode == 10) {
            // The camera shot is looked up as PhotoUtils.filename under FGOwiki/temp on mounted
            // external storage, or in the app's files directory otherwise.
            File picture;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                picture = new File(Environment.getExternalStorageDirectory() + File.separator + "FGOwiki" + File.separator + "temp" + File.separator + PhotoUtils.filename);
            }else{
                picture = new File(getFilesDir() + File.separator + PhotoUtils.filename);
            }
            String bUrl = picture.getPath();
            // The file is compressed to a new path, and its URL-safe Base64 form is decoded back
            // into the thumbnail bitmap; a null code leaves the slot untouched.
            String pic = PhotoUtils.compressBitmap(bUrl);
            String code = PhotoUtils.compressBase64(pic);
            if (code != null) {
                byte[] decoded = Base64.decode(code, Base64.URL_SAFE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                setPhoto(pic, bitmap);
            }
        }
        // Placed after the camera branch because the camera result is read from the file rather
        // than from data; album results need data's Uri.
        if (data == null) return;
        // 读取相册缩放图片
        if (requestCode == 30) {
            Uri uri = data.getData();
            File fileSelect = PhotoUtils.getFileByUri(this, uri);
            String bUrl = fileSelect.getPath();
            String pic = PhotoUtils.compressBitmap(bUrl);
            String code = PhotoUtils.compressBase64(pic);
            if (code != null) {
                byte[] decoded = Base64.decode(code, Base64.URL_SAFE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                // For a path containing "gif" after its first character, the original file path is
                // stored so the upload sends it, while the thumbnail still comes from the
                // compressed copy.
                if(bUrl.indexOf("gif") > 0){
                    setPhoto(bUrl, bitmap);
                }else{
                    setPhoto(pic, bitmap);
                }
            }
        }
        // Reached only when the result was not cancelled and data is non-null, so the early
        // returns skip the superclass call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the path and thumbnail in the slot named by currentPhoto and makes that view visible,
     * which also marks the slot taken for post_upload's first-empty search.
     */
    private void setPhoto(String url, Bitmap bitmap){
        BitmapDrawable d2 = new BitmapDrawable(getResources(), bitmap);
        switch (currentPhoto){
            case 1:
                photoPathA = url;
                photoViewA.setImageDrawable(d2);
                photoViewA.setVisibility(View.VISIBLE);
                break;
            case 2:
                photoPathB = url;
                photoViewB.setImageDrawable(d2);
                photoViewB.setVisibility(View.VISIBLE);
                break;
            case 3:
                photoPathC = url;
                photoViewC.setImageDrawable(d2);
                photoViewC.setVisibility(View.VISIBLE);
                break;
            case 4:
                photoPathD = url;
                photoViewD.setImageDrawable(d2);
                photoViewD.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * A non-cancelable sheet with a camera item only when Constants.enableCamera is set and an
     * album item always; onActivityResult handles codes 10 (camera) and 30 (album).
     */
    protected void photoOptions() {
        ActionSheet options = new ActionSheet(this).builder();
        options.setTitle(getResources().getString(R.string.text_choose));
        options.setCancelable(false);
        if(Constants.enableCamera){
            options.addSheetItem(getResources().getString(R.string.text_camera),
                    ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            PhotoUtils.photograph(PostActivity.this);
                        }
                    });
        }
        options.addSheetItem(getResources().getString(R.string.text_album),
                ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        PhotoUtils.selectPictureFromAlbum(PostActivity.this);
                    }
                });
        options.show();
    }

    /**
     * Offers delete only when the tapped slot holds a path; otherwise the sheet shows just its
     * title.
     */
    protected void deleteOptions() {
        ActionSheet options = new ActionSheet(this).builder();
        options.setTitle(getResources().getString(R.string.text_choose));
        if(currentPhoto == 1 && photoPathA != null){
            options.addSheetItem(getString(R.string.text_delete),
                    ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // Clearing the path, image and visibility together empties the slot,
                            // so doUpload skips it and post_upload can refill it.
                            photoPathA = null;
                            photoViewA.setImageDrawable(null);
                            photoViewA.setVisibility(View.GONE);
                        }
                    });
        }
        if(currentPhoto == 2 && photoPathB != null){
            options.addSheetItem(getResources().getString(R.string.text_delete),
                    ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            photoPathB = null;
                            photoViewB.setImageDrawable(null);
                            photoViewB.setVisibility(View.GONE);
                        }
                    });
        }
        if(currentPhoto == 3 && photoPathC != null){
            options.addSheetItem(getResources().getString(R.string.text_delete),
                    ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            photoPathC = null;
                            photoViewC.setImageDrawable(null);
                            photoViewC.setVisibility(View.GONE);
                        }
                    });
        }
        if(currentPhoto == 4 && photoPathD != null){
            options.addSheetItem(getResources().getString(R.string.text_delete),
                    ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            photoPathD = null;
                            photoViewD.setImageDrawable(null);
                            photoViewD.setVisibility(View.GONE);
                        }
                    });
        }
        options.show();
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The editor's window token is used for both editors, since they share one window.
        imm.hideSoftInputFromWindow(editor.getWindowToken(), 0); //隐藏键盘
    }

    @Override
    public void finish(){
        super.finish();
    }

    /**
     * Starts the post screen with the forum id and title that init reads; title should be non-null
     * because init calls isEmpty on it.
     */
    public static void openActivity(Context context, String id, String title) {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("forum", id);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }
}
