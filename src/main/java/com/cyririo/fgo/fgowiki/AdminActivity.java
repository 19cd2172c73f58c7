/*
 * Runs a moderation screen for one user and, optionally, one of their posts, and sends the
 * moderator's actions to the server. onCreate calls init, which reads the intent extras and binds
 * the views, and then loadUser and loadPost send JSON tasks through ExecuteTaskManager. Every
 * request, including each action, gets a new jsonCallBack, which branches on the task's numeric
 * unique ID. The loading overlay stays up until both the user and post responses have arrived,
 * which the userloaded and postLoaded flags track. Buttons open a confirm, duration-picker, remark
 * or edit dialog, and that dialog's OK button sends the matching request.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the single click listener for every button and image on the screen, so onClick
 * dispatches on the view id rather than on separate listener objects.
 */
public class AdminActivity extends BaseActivity implements View.OnClickListener{

    private TextView btnBack;
    /**
     * Profile fields, filled only when the user-detail response (ID 1002) succeeds.
     */
    private TextView userNickname,userIntro,userPosts,userCommnets,userCheckins,userReports,
            userRegTime,userVistTime,userIp,userPv;
    private TextView btnAvatar,btnNickname,btnIntro,btnBlkPost,btnBlkVisit,btnAccount,
            btnUserComment,btnUserPosts,btnBlkPosts,btnBlkComment;
    /**
     * Up to four post image slots. After a post loads, each used slot's tag holds the server image
     * id as a string, and onClick later parses that id for the image request.
     */
    private UrlImageView userAvatar,imageA,imageB,imageC,imageD;

    /**
     * Post views are bound only when a post id was supplied, so they stay null in user-only mode
     * and no code reaches them then.
     */
    private TextView postTitle,postContent,btnEdit,btnRise,btnDraw,btnLock,btnClassic,btnRemark;


    /**
     * Taken from the intent extras "user" and "id" and sent as the "user" and "post" request
     * parameters.
     */
    private String UserId,PostId;
    private LinearLayout imageContainer;
    private LnrManager lnrManager;
    /**
     * These two flags let whichever detail response arrives second hide the loading overlay,
     * because the two responses can come back in either order.
     */
    private boolean userloaded = false;
    private boolean postLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks up every view with findViewById.
        setContentView(R.layout.activity_admin);
        setStatusBarColor();
        // Uses a fade-in on entry; the finish override plays the matching fade-out on exit.
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        init();
        // Both detail requests are issued back to back and nothing waits for the first to finish,
        // so the callback must cope with either order.
        loadUser();
        loadPost();
    }

    private void init(){
        UserId = getIntent().getStringExtra("user");
        PostId = getIntent().getStringExtra("id");
        btnBack = findViewById(R.id.admin_back);
        userAvatar = findViewById(R.id.admin_useravatar);
        userNickname = findViewById(R.id.admin_usernickname);
        userIntro = findViewById(R.id.admin_userintro);
        userPosts = findViewById(R.id.admin_userposts);
        userCommnets = findViewById(R.id.admin_usercomments);
        userCheckins = findViewById(R.id.admin_usercheckins);
        userReports = findViewById(R.id.admin_userreports);
        userRegTime = findViewById(R.id.admin_userregtime);
        userVistTime = findViewById(R.id.admin_uservisittime);
        userIp = findViewById(R.id.admin_userip);
        userPv = findViewById(R.id.admin_userpv);
        btnAvatar= findViewById(R.id.admin_btnavatar);
        btnNickname= findViewById(R.id.admin_btnnickname);
        btnIntro= findViewById(R.id.admin_btnintro);
        btnBlkPost= findViewById(R.id.admin_btnblkpost);
        btnBlkVisit= findViewById(R.id.admin_btnblkvisit);
        btnAccount= findViewById(R.id.admin_btnblkaccount);
        btnUserComment= findViewById(R.id.admin_btnusercomments);
        btnUserPosts= findViewById(R.id.admin_btnuserposts);
        btnBlkComment= findViewById(R.id.admin_btnblkcomments);
        btnBlkPosts= findViewById(R.id.admin_btnblkposts);

        btnBack.setOnClickListener(this);
        btnBlkVisit.setOnClickListener(this);
        btnBlkPost.setOnClickListener(this);
        btnIntro.setOnClickListener(this);
        btnNickname.setOnClickListener(this);
        btnAvatar.setOnClickListener(this);
        btnAccount.setOnClickListener(this);
        btnUserPosts.setOnClickListener(this);
        btnUserComment.setOnClickListener(this);
        btnBlkPosts.setOnClickListener(this);
        btnBlkComment.setOnClickListener(this);

        // An empty post id means user-only mode. Marking the post as already loaded lets the user
        // response alone reveal the content, and the post panels are hidden. The call reads PostId
        // directly, so the "id" extra must be present, even as "".
        if (PostId.isEmpty()){
            postLoaded = true;
            // The header text is changed only in user-only mode, to the user-action label.
            btnBack.setText(getResources().getString(R.string.text_user_action));
            LinearLayout thread = findViewById(R.id.admin_thread_content);
            thread.setVisibility(View.GONE);
            LinearLayout postPanel =  findViewById(R.id.admin_thread_panel);
            postPanel.setVisibility(View.GONE);
        }else{
            // Post views and their listeners are set up only here, so the post buttons in onClick
            // can only fire when a post id was given.
            postTitle = findViewById(R.id.admin_posttitle);
            postContent = findViewById(R.id.admin_postcontenet);
            btnEdit = findViewById(R.id.admin_btnedit);
            imageContainer = findViewById(R.id.admin_photocontainer);
            imageA = findViewById(R.id.admin_photo_a);
            imageB = findViewById(R.id.admin_photo_b);
            imageC = findViewById(R.id.admin_photo_c);
            imageD = findViewById(R.id.admin_photo_d);
            btnRise = findViewById(R.id.admin_btnrise);
            btnDraw = findViewById(R.id.admin_btndraw);
            btnLock = findViewById(R.id.admin_btnlock);
            btnClassic = findViewById(R.id.admin_btnclassic);
            btnRemark = findViewById(R.id.admin_btnremark);

            btnEdit.setOnClickListener(this);
            imageA.setOnClickListener(this);
            imageB.setOnClickListener(this);
            imageC.setOnClickListener(this);
            imageD.setOnClickListener(this);
            btnRise.setOnClickListener(this);
            btnDraw.setOnClickListener(this);
            btnLock.setOnClickListener(this);
            btnClassic.setOnClickListener(this);
            btnRemark.setOnClickListener(this);

        }
        // Wraps the content area in a loading/failure overlay, and the failure view's retry hook
        // is routed to setRetryEvent.
        lnrManager = LnrManager.generate((RelativeLayout)findViewById(R.id.content_admin), new LnrListener() {
            @Override
            public void setRetryEvent(View loadFailView) {
                AdminActivity.this.setRetryEvent(loadFailView);
            }
        });
        // The overlay covers the screen from the start and is replaced by the content only in
        // jsonCallBack, once both flags are true.
        lnrManager.showLoading();
    }
    public void setRetryEvent(View loadFailView) {
        // The retry button here only shows a toast; it does not reissue loadUser or loadPost.
        loadFailView.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeToast("not implemented.");
            }
        });
    }

    /**
     * Requests the user detail under ID 1002, and jsonCallBack fills the profile fields from that
     * response.
     */
    private void loadUser(){
        JsonTask task = new JsonTask();
        task.setUniqueID(1002);
        task.setUri("/admin/user");
        task.setParam("action","detail");
        task.setParam("user",UserId);
        // ExecuteTaskManager's init is called before each getData, and every request builder in
        // this class repeats the same pair of calls.
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    private void loadPost(){
        // Nothing is requested in user-only mode, because init has already set postLoaded for that
        // case.
        if (PostId.isEmpty()) return;
        JsonTask task = new JsonTask();
        task.setUniqueID(1007);
        task.setUri("/admin/thread");
        task.setParam("action","detail");
        task.setParam("post",PostId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    /**
     * Sends a single-step user action. The caller supplies the ID: nickname 1003, intro 1004,
     * avatar 1005, suspend 1016. The callback answers all four with the generic success toast.
     */
    private void userAction(int id,String action){
        JsonTask task = new JsonTask();
        task.setUniqueID(id);
        task.setUri("/admin/user");
        task.setParam("action",action);
        task.setParam("user",UserId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    /**
     * Sends a timed restriction under ID 1006. The classes value is "mute" or "block", and time is
     * the picker index as text, so choosing the third duration sends "2".
     */
    private void blockAction(String classes,String time){
        JsonTask task = new JsonTask();
        task.setUniqueID(1006);
        task.setUri("/admin/user");
        task.setParam("action","block");
        task.setParam("user",UserId);
        task.setParam("classes",classes);
        task.setParam("time",time);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    /**
     * Maps the action to its ID: rise 1008 and draw 1009 also send the time, while lock 1010 and
     * classic 1011 do not. Confirm dialogs pass "" as the time for lock and classic, and that
     * value is simply not used for them.
     */
    private void threadAction(String action,String time){
        JsonTask task = new JsonTask();
        if (action.equals("rise")){
            task.setUniqueID(1008);
            task.setParam("time",time);
        }
        if (action.equals("draw")){
            task.setUniqueID(1009);
            task.setParam("time",time);
        }
        if (action.equals("classic")){
            task.setUniqueID(1011);
        }
        if (action.equals("lock")){
            task.setUniqueID(1010);
        }
        // The URI, action and post are set after the ID branches, so they are the same for all
        // four thread actions.
        task.setUri("/admin/thread");
        task.setParam("action",action);
        task.setParam("post",PostId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    /**
     * Sends the moderator's remark text for the post under ID 1012, which gets the generic success
     * toast.
     */
    private void remarkAction(String content){
        JsonTask task = new JsonTask();
        task.setUniqueID(1012);
        task.setUri("/admin/thread");
        task.setParam("action","remark");
        task.setParam("post",PostId);
        task.setParam("content",content);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    /**
     * Sends the replacement title and content under ID 1013. Both come straight from the edit
     * dialog's fields without any checks.
     */
    private void editAction(String title,String content){
        JsonTask task = new JsonTask();
        task.setUniqueID(1013);
        task.setUri("/admin/thread");
        task.setParam("action","edit");
        task.setParam("post",PostId);
        task.setParam("title",title);
        task.setParam("content",content);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    /**
     * The image is identified only by the id taken from its slot tag, and this request carries no
     * "post" parameter.
     */
    private void imageAction(int id){
        JsonTask task = new JsonTask();
        task.setUniqueID(1014);
        task.setUri("/admin/thread");
        task.setParam("action","image");
        task.setParam("image",id+"");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    /**
     * Pre-fills the edit form with the current title and the raw content markup. The OK handler
     * sends the edit but does not dismiss the dialog; only the back button closes it.
     */
    private void editDialog(String title,String content){
        final CustomDialog dialog = new CustomDialog(this,1,1);
        LayoutInflater inflater = LayoutInflater.from(this);
        View editView = inflater.inflate(R.layout.dialog_threadedit, null);
        final EditText titleEdit = editView.findViewById(R.id.threadedit_title);
        titleEdit.setText(title);
        final EditText contentEdit = editView.findViewById(R.id.threadedit_content);
        contentEdit.setText(content);
        TextView btnOk = editView.findViewById(R.id.btn_threadedit);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleEdit.getText().toString();
                String content = contentEdit.getText().toString();
                editAction(title,content);
            }
        });
        TextView btnBack = editView.findViewById(R.id.threadedit_back);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.addContentView(editView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A zero dim amount and a transparent window background let the inflated layout draw its
        // own backdrop.
        dialog.getWindow().setDimAmount(0);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Collects free text for a remark, and OK both sends it and closes the dialog.
     */
    private void textDialog(){
        final AlertDialog confirm = new AlertDialog.Builder(AdminActivity.this).create();
        // The dialog is shown before its content is replaced, because an AlertDialog builds its
        // window content when it is shown. A setContentView call made earlier would be
        // overwritten.
        confirm.show();
        Window window = confirm.getWindow();
        window.setContentView(R.layout.dialog_remark);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when its own layout has no text fields. Clearing
        // it lets the custom EditText bring up the soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView dialogInfo = window.findViewById(R.id.confirm_info);
        TextView dialogCancel = window.findViewById(R.id.dialog_cancel);
        final TextView dialogOk = window.findViewById(R.id.dialog_ok);
        dialogInfo.setText(getResources().getString(R.string.text_thread_remark_title));
        final EditText content = window.findViewById(R.id.dialog_text);
        dialogCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm.dismiss();
            }
        });
        dialogOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String cont = content.getText().toString();
                remarkAction(cont);
                confirm.dismiss();
            }
        });
    }

    /**
     * Asks the moderator to confirm a one-step action. The meaning of taskId depends on the
     * action: the request ID for user actions, the image id for "image", and unused for "lock" and
     * "classic".
     */
    private void confirmDialog(final int taskId, final String action){
        final AlertDialog confirm = new AlertDialog.Builder(AdminActivity.this).create();
        confirm.show();
        Window window = confirm.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView dialogInfo = window.findViewById(R.id.confirm_info);
        TextView dialogCancel = window.findViewById(R.id.dialog_cancel);
        final TextView dialogOk = window.findViewById(R.id.dialog_ok);
        // The prompt is picked by comparing strings. An action that matches none of these leaves
        // the layout's default text in place.
        if (action.equals("nickname")){
            dialogInfo.setText(getResources().getString(R.string.text_user_nickname_title));
        }
        if (action.equals("avatar")){
            dialogInfo.setText(getResources().getString(R.string.text_user_avatar_title));
        }
        if (action.equals("intro")){
            dialogInfo.setText(getResources().getString(R.string.text_user_intro_title));
        }

        if (action.equals("classic")){
            dialogInfo.setText(getResources().getString(R.string.text_thread_classic_title));
        }

        if (action.equals("lock")){
            dialogInfo.setText(getResources().getString(R.string.text_thread_lock_title));
        }

        if (action.equals("image")){
            dialogInfo.setText(getResources().getString(R.string.text_thread_image_title));
        }
        if (action.equals("suspend")){
            dialogInfo.setText(getResources().getString(R.string.text_admin_blkaccount));
        }
        dialogCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm.dismiss();
            }
        });
        dialogOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK sends the request group that matches the action, and the dialog closes
                // whether or not a request was made.
                if (action.equals("nickname") || action.equals("intro") || action.equals("avatar")
                        || action.equals("suspend")){
                    userAction(taskId,action);
                }
                if (action.equals("classic") || action.equals("lock")){
                    threadAction(action,"");
                }
                if (action.equals("image")){
                    imageAction(taskId);
                }
                confirm.dismiss();
            }
        });
    }

    /**
     * Lets the moderator pick a duration. The classes value chooses both the prompt and whether OK
     * sends a user block or a thread rise/draw.
     */
    private void pickerDialog(final String classes){
        final AlertDialog confirm = new AlertDialog.Builder(AdminActivity.this).create();
        confirm.show();
        Window window = confirm.getWindow();
        window.setContentView(R.layout.dialog_confirm_picker);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView dialogInfo = window.findViewById(R.id.confirm_info);
        TextView dialogCancel = window.findViewById(R.id.dialog_cancel);
        final TextView dialogOk = window.findViewById(R.id.dialog_ok);
        if (classes.equals("mute")){
            dialogInfo.setText(getResources().getString(R.string.text_user_mute_title));
        }
        if (classes.equals("block")){
            dialogInfo.setText(getResources().getString(R.string.text_user_block_title));
        }
        if (classes.equals("rise")){
            dialogInfo.setText(getResources().getString(R.string.text_thread_rise_title));
        }
        if (classes.equals("draw")){
            dialogInfo.setText(getResources().getString(R.string.text_thread_draw_title));
        }
        EditText content = window.findViewById(R.id.dialog_text);
        final StringScrollPicker picker = window.findViewById(R.id.dialog_picker);
        // Eleven duration labels. Only the chosen position is sent, not the label text, so the
        // server must read the index in this same order.
        ArrayList<String> data = new ArrayList<>(Arrays.asList(new String[]{
                getResources().getString(R.string.text_user_mute_timea),
                getResources().getString(R.string.text_user_mute_timeb),
                getResources().getString(R.string.text_user_mute_timec),
                getResources().getString(R.string.text_user_mute_timed),
                getResources().getString(R.string.text_user_mute_timee),
                getResources().getString(R.string.text_user_mute_timef),
                getResources().getString(R.string.text_user_mute_timeg),
                getResources().getString(R.string.text_user_mute_timeh),
                getResources().getString(R.string.text_user_mute_timei),
                getResources().getString(R.string.text_user_mute_timej),
                getResources().getString(R.string.text_user_mute_timek),
        }));
        picker.setData(data);
        picker.setVisibleItemCount(5);
        // With five rows visible, position 2 is the middle row.
        picker.setCenterPosition(2);
        dialogCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm.dismiss();
            }
        });
        dialogOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns the zero-based selected index into a string. For example, the first label
                // gives "0" and the last gives "10".
                String time = picker.getSelectedPosition()+"";
                if (classes.equals("block") || classes.equals("mute")){
                    blockAction(classes,time);
                }
                if (classes.equals("rise") || classes.equals("draw")){
                    threadAction(classes,time);
                }
                confirm.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Ids for post buttons can only arrive when their listeners
        // were set in init.
        switch (v.getId()){
            case R.id.admin_back:
                finish();
                break;
            case R.id.admin_btnnickname:
                confirmDialog(1003,"nickname");
                break;
            case R.id.admin_btnavatar:
                confirmDialog(1005,"avatar");
                break;
            case R.id.admin_btnintro:
                confirmDialog(1004,"intro");
                break;
            case R.id.admin_btnlock:
                // Lock and classic pass 0 because threadAction picks their request IDs itself.
                confirmDialog(0,"lock");
                break;
            case R.id.admin_btnclassic:
                confirmDialog(0,"classic");
                break;
            case R.id.admin_btnblkaccount:
                confirmDialog(1016,"suspend");
                break;
            case R.id.admin_photo_a:
                // A slot's tag is set only when the post response placed an image there, so
                // tapping an empty slot does nothing. The tag must parse as an integer to reach
                // the image confirm dialog.
                if (imageA.getTag()!=null)  confirmDialog(Integer.parseInt(imageA.getTag().toString()),"image");
                break;
            case R.id.admin_photo_b:
                if (imageB.getTag()!=null)  confirmDialog(Integer.parseInt(imageB.getTag().toString()),"image");
                break;
            case R.id.admin_photo_c:
                if (imageC.getTag()!=null)  confirmDialog(Integer.parseInt(imageC.getTag().toString()),"image");
                break;
            case R.id.admin_photo_d:
                if (imageD.getTag()!=null)  confirmDialog(Integer.parseInt(imageD.getTag().toString()),"image");
                break;
            // Posting restriction and visit restriction share the duration picker and differ only
            // in the classes string, "mute" or "block".
            case R.id.admin_btnblkpost:
                pickerDialog("mute");
                break;
            case R.id.admin_btnblkvisit:
                pickerDialog("block");
                break;
            case R.id.admin_btnrise:
                pickerDialog("rise");
                break;
            case R.id.admin_btndraw:
                pickerDialog("draw");
                break;
            case R.id.admin_btnedit:
                // The on-screen title is used. The content view holds HTML already rendered by
                // Html.fromHtml, so the raw server markup kept as its tag is used instead.
                editDialog(postTitle.getText().toString(),postContent.getTag().toString());
                break;
            case R.id.admin_btnremark:
                // Remarks use the free-text dialog rather than a confirm dialog, because they need
                // typed content.
                textDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Overriding finish makes every exit play the fade-out, whether it comes from the back
        // button here or from the system back.
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    /**
     * Passing an empty id opens the screen for the user only. Both extras are read unconditionally
     * in init.
     */
    public static void openActivity(Context context,String user,String id) {
        Intent starter = new Intent(context, AdminActivity.class);
        starter.putExtra("id", id);
        starter.putExtra("user", user);
        context.startActivity(starter);
    }

    /**
     * Handles every response for this screen. It checks transport status first, then the "c"
     * result code, and finally branches on the task's unique ID to update views or show a toast.
     */
    public class jsonCallBack implements ExecuteTaskManager.GetExcuteTaskCallback {
        @Override
        public void onDataLoaded(ExecuteTask result) {
            // A null result is dropped without any toast.
            if (result == null) {
                return;
            }
            // A negative status or a missing result body is reported as an HTTP error instead of
            // being parsed.
            if (result.getStatus() >= 0 && result.getResult() != null) {
                JSONObject json = ((JSONObject) result.getResult());
                try {
                    // "1000" in "c" marks success. Any other code shows the server's "m" message
                    // instead.
                    if (json.getString("c").equals("1000")){
                        switch (result.getUniqueID()) {
                            case 1002:
                                JSONObject whole = ((JSONObject) result.getResult()).getJSONObject("data");
                                // The avatar URL is also kept as the view's tag, next to loading
                                // it into the view.
                                userAvatar.setTag(whole.getString("avatar"));
                                userAvatar.setImageURL(whole.getString("avatar"),"avatar");
                                userNickname.setText(whole.getString("nickname"));
                                userIntro.setText(whole.getString("intro"));
                                userPosts.setText(whole.getString("post_nums"));
                                userCommnets.setText(whole.getString("comment_nums"));
                                userCheckins.setText(whole.getString("checkin_nums"));
                                userReports.setText(whole.getString("report_nums"));
                                userRegTime.setText(whole.getString("reg_time"));
                                userVistTime.setText(whole.getString("visit_time"));
                                userIp.setText(whole.getString("ip_address"));
                                String pvFormat= getResources().getString(R.string.text_pvnums);
                                // The pv value is put into the localized format string rather than
                                // shown on its own.
                                userPv.setText(String.format(pvFormat,whole.getString("pv_check")));
                                // postLoaded is checked before userloaded is set, so the content
                                // appears on whichever response comes second. For example, if the
                                // post arrives first, it sees userloaded false and waits; the
                                // later user response then sees postLoaded true and shows the
                                // content.
                                if (postLoaded) lnrManager.showContent();
                                userloaded = true;
                                break;
                            case 1003:
                            case 1004:
                            case 1005:
                            case 1006:
                            case 1008:
                            case 1009:
                            case 1012:
                            case 1013:
                            case 1014:
                            case 1016:
                                makeToast(getResources().getString(R.string.text_action_success));
                                break;
                            case 1007:
                                JSONObject wholePost = ((JSONObject) result.getResult()).getJSONObject("data");
                                postTitle.setText(wholePost.getString("title"));
                                // The content view shows the HTML rendered by Html.fromHtml, while
                                // the tag keeps the raw string so the edit dialog can start from
                                // the markup.
                                postContent.setText(Html.fromHtml(wholePost.getString("content")));
                                postContent.setTag(wholePost.getString("content"));
                                JSONArray imgs = wholePost.getJSONArray("imgs");
                                // The image count decides which slots are filled. Zero hides the
                                // whole container, and for one to three images the unused slots
                                // become INVISIBLE, which keeps their space in the layout.
                                switch (imgs.length()){
                                    case 0:
                                        imageContainer.setVisibility(View.GONE);
                                        break;
                                    case 1:
                                        JSONObject A = imgs.getJSONObject(0);
                                        imageA.setTag(A.getString("id"));
                                        imageA.setImageURL(A.getString("medium"),"temp");
                                        imageB.setVisibility(View.INVISIBLE);
                                        imageC.setVisibility(View.INVISIBLE);
                                        imageD.setVisibility(View.INVISIBLE);
                                        break;
                                    case 2:
                                        JSONObject A2 = imgs.getJSONObject(0);
                                        imageA.setTag(A2.getString("id"));
                                        imageA.setImageURL(A2.getString("medium"),"temp");
                                        JSONObject B2 = imgs.getJSONObject(1);
                                        imageB.setTag(B2.getString("id"));
                                        imageB.setImageURL(B2.getString("medium"),"temp");
                                        imageC.setVisibility(View.INVISIBLE);
                                        imageD.setVisibility(View.INVISIBLE);
                                        break;
                                    case 3:
                                        JSONObject A3 = imgs.getJSONObject(0);
                                        imageA.setTag(A3.getString("id"));
                                        imageA.setImageURL(A3.getString("medium"),"temp");
                                        JSONObject B3 = imgs.getJSONObject(1);
                                        imageB.setTag(B3.getString("id"));
                                        imageB.setImageURL(B3.getString("medium"),"temp");
                                        JSONObject C3 = imgs.getJSONObject(2);
                                        imageC.setTag(C3.getString("id"));
                                        imageC.setImageURL(C3.getString("medium"),"temp");
                                        imageD.setVisibility(View.INVISIBLE);
                                        break;
                                    case 4:
                                        JSONObject A4 = imgs.getJSONObject(0);
                                        imageA.setTag(A4.getString("id"));
                                        imageA.setImageURL(A4.getString("medium"),"temp");
                                        JSONObject B4 = imgs.getJSONObject(1);
                                        imageB.setTag(B4.getString("id"));
                                        imageB.setImageURL(B4.getString("medium"),"temp");
                                        JSONObject C4 = imgs.getJSONObject(2);
                                        imageC.setTag(C4.getString("id"));
                                        imageC.setImageURL(C4.getString("medium"),"temp");
                                        JSONObject D4 = imgs.getJSONObject(3);
                                        imageD.setTag(D4.getString("id"));
                                        imageD.setImageURL(D4.getString("medium"),"temp");
                                        break;
                                }
                                // This mirrors the user case, so the content shows once both
                                // details have arrived, in either order.
                                if (userloaded) lnrManager.showContent();
                                postLoaded = true;
                                break;
                            case 1010:
                            case 1011:
                                // Lock and classic work as toggles, and the returned "code" tells
                                // which state now holds: "1" shows the "done" toast, anything else
                                // the "undone" toast.
                                JSONObject data = ((JSONObject) result.getResult()).getJSONObject("data");
                                if (data.getString("code").equals("1")){
                                    makeToast(getResources().getString(R.string.text_check_do));
                                }else{
                                    makeToast(getResources().getString(R.string.text_check_undo));
                                }
                                break;
                        }
                    }else{
                        makeToast(json.getString("m"));
                    }
                } catch (Exception e) {
                    makeToast(getResources().getString(R.string.text_json_error));
                }
            } else {
                makeToast(getResources().getString(R.string.text_http_error));
            }
        }

    }
}
