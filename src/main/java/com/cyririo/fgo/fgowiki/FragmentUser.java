/*
 * Builds the signed-in user's page: avatar, nickname, level title, experience, intro, and entries
 * for the account, the forum, feedback and about screens. bind() attaches views from onCreateView,
 * doInit() creates the DataUser client with its result callback, and setInfo() fills the header
 * from UserInfo.shared(). Clicks either open other activities or show dialogs whose status
 * TextViews (tucaoProfile, tucaoPassword, tucaoFeedback) are later written by the DataUser
 * callback. The avatar change runs from an ActionSheet through PhotoUtils to onActivityResult,
 * which reads the shared noCrop and path fields and ends in uploadPhoto.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class FragmentUser extends BaseFragment implements View.OnClickListener {

    /**
     * Root of the inflated layout; bind() and init() look up views in it, so onCreateView must run
     * before either.
     */
    private View view;

    private UrlImageView userAvatar;
    /**
     * The three tucao views are assigned only when their dialog opens, and the DataUser callback
     * writes into the most recent one.
     */
    private TextView username, userTitle, userRmexp, userIntro, userSignOut, tucaoProfile, tucaoPassword, userSignIn, tucaoFeedback;

    private TextView userProfile, userPassword, feedback,adminManage, userThreads, userComments, userCollection, userPhoto, userMessages, userBlock, btnMisc,btnWebs, about;
    private Switch adminSwitch;
    private DataUser dataUser;
    /**
     * Set by the avatar ActionSheet item; true makes onActivityResult skip cropping and upload the
     * picked image as is.
     */
    private boolean noCrop = false;

    /**
     * Crop output path from PhotoUtils.getPath, set in the camera (10) or album (20) step and read
     * again when the crop result (40) arrives in a later onActivityResult call.
     */
    private String path;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives activity recreation, so noCrop and path are still set
        // when the picker or crop result comes back.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user, container, false);

        bind();
        return view;
    }

    @Override
    public void doInit() {
        // init() must run before setInfo() and after bind(), because both use views that bind()
        // looked up.
        init();
        setInfo();
    }

    public void bind(){
        userAvatar = view.findViewById(R.id.user_avatar);
        username = view.findViewById(R.id.user_nickname);
        userTitle = view.findViewById(R.id.user_title);
        userRmexp = view.findViewById(R.id.user_rmexp);
        userIntro = view.findViewById(R.id.user_intro);

        userSignOut = view.findViewById(R.id.user_signout);
        userSignIn = view.findViewById(R.id.user_signin);
        userProfile = view.findViewById(R.id.user_profile);
        userPassword = view.findViewById(R.id.user_password);
        userThreads = view.findViewById(R.id.user_threads);
        userComments = view.findViewById(R.id.user_comments);
        userCollection = view.findViewById(R.id.user_collection);
        userPhoto = view.findViewById(R.id.user_photo);
        userMessages = view.findViewById(R.id.user_messages);
        userBlock = view.findViewById(R.id.user_blacklist);

        feedback = view.findViewById(R.id.feedback);
        btnMisc = view.findViewById(R.id.btn_misc);
        btnWebs = view.findViewById(R.id.btn_webs);

        adminSwitch = view.findViewById(R.id.admin_switch);
        adminManage = view.findViewById(R.id.admin_manage);
        about = view.findViewById(R.id.about);

        // Every entry routes to the single onClick switch below. adminManage gets its listener in
        // init(), and only for admins.
        userAvatar.setOnClickListener(this);
        userMessages.setOnClickListener(this);
        userCollection.setOnClickListener(this);
        userPhoto.setOnClickListener(this);
        userComments.setOnClickListener(this);
        userThreads.setOnClickListener(this);
        userPassword.setOnClickListener(this);
        userSignOut.setOnClickListener(this);
        userSignIn.setOnClickListener(this);
        userProfile.setOnClickListener(this);
        userBlock.setOnClickListener(this);

        feedback.setOnClickListener(this);
        about.setOnClickListener(this);
        btnMisc.setOnClickListener(this);
        btnWebs.setOnClickListener(this);
        username.setOnClickListener(this);

        userTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void init(){
        // A new client and listener are made on each init() call, so results from an earlier
        // DataUser instance no longer reach this screen.
        dataUser = new DataUser();
        dataUser.setOnFinishListener(new DataUser.OnFinishListener() {

            @Override
            public void onFinished() {
                return;
            }

            @Override
            public void onFailed(int requestID, String errType, String errMessage) {
                makeToast(errMessage);
            }

            @Override
            public void onSuccess(int requestID, int status) {
                // Results are told apart by request ID. 44 is the ID dialogProfile passes to
                // updateProfile; 45 and 46 write into the password and feedback dialog status
                // views.
                switch (requestID) {
                    case 45:
                        tucaoPassword.setText(getResources().getString(R.string.text_saved_success));
                        break;
                    case 44:
                        // Status 10 on a profile save shows the nickname failure text and leaves
                        // the header unchanged. Any other status reloads the header first, then
                        // shows success.
                        if (status == 10) {
                            tucaoProfile.setText(getResources().getString(R.string.text_nickname_fial));
                        } else {
                            setInfo();
                            tucaoProfile.setText(getResources().getString(R.string.text_saved_success));
                        }
                        break;
                    case 46:
                        tucaoFeedback.setText(getResources().getString(R.string.text_tucao_success));
                        break;
                    case 22:
                        setInfo();
                        break;
                    case 26:
                        LoginActivity.openActivity(getContext());
                        break;
                }
            }
        });
        // Checked once per init(). Turning the switch off clears isBms in the shared UserInfo, but
        // the switch and the manage entry stay visible until the screen is initialised again.
        if (UserInfo.shared().forum.isBms) {
            //显示开关
            adminSwitch.setVisibility(view.VISIBLE);
            adminSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        UserInfo.shared().forum.isBms =  true;
                    } else {
                        UserInfo.shared().forum.isBms = false;
                    }
                }
            });
            adminManage.setVisibility(view.VISIBLE);
            adminManage.setOnClickListener(this);
        }
        // nickAlter marks a user allowed to change their nickname; for them a guide overlay
        // pointing at the profile entry opens on init.
        if(UserInfo.shared().user!=null && UserInfo.shared().user.nickAlter) {
            dialogGuide();
        }
    }

    public void setInfo() {

        // Nothing is shown while logged out; the sign-in entry is toggled in onResume, not here.
        if (UserInfo.shared().user == null) {
            return;
        }
        // With an empty avatar URL the image view keeps whatever it showed before. The tag holds
        // the URL the view is loading.
        if (!UserInfo.shared().user.avatarUrl.isEmpty()) {
            userAvatar.setTag(UserInfo.shared().user.avatarUrl);
            userAvatar.setImageURL(UserInfo.shared().user.avatarUrl, "avatar");
        }

        username.setText(UserInfo.shared().user.nickname);
        userIntro.setText(UserInfo.shared().user.intro);

        // The level and title from the forum data are formatted into text_usertitle and drawn as
        // one rounded badge. RoundSpan gets the dark main colour, the gray text colour and 10, and
        // covers the whole string.
        String level = String.format(getResources().getString(R.string.text_usertitle), UserInfo.shared().forum.level, UserInfo.shared().forum.title);
        SpannableString spannableString = new SpannableString(level);
        RoundSpan roundSpan = new RoundSpan(getResources().getColor(R.color.colorMainDark), getResources().getColor(R.color.textGray), 10);
        spannableString.setSpan(roundSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        userTitle.setText(getResources().getString(R.string.text_user_level));
        userTitle.setText(spannableString);
        userTitle.append("");
        // Experience is formatted into text_userexp and shown without any span.
        String rmexp = String.format(getResources().getString(R.string.text_userexp), UserInfo.shared().forum.exp);
        SpannableString spannableString_rmexp = new SpannableString(rmexp);
        userRmexp.setText(spannableString_rmexp);
    }

    @Override
    public void onClick(final View v) {
        // Logged-out users can reach only about, misc and webs; any other tap sends them to
        // LoginActivity instead.
        if (UserInfo.shared().user == null&&v.getId()!=R.id.about&&v.getId()!=R.id.btn_misc&&v.getId()!=R.id.btn_webs){
            LoginActivity.openActivity(getContext());
            return;
        }
        switch (v.getId()) {
            case R.id.user_avatar:
                options();
                break;
            case R.id.user_nickname:
                UserInfoActivity.openActivity(getContext(),UserInfo.shared().user.userId);
                break;
            case R.id.feedback:
                dialogFeedback();
                break;
            case R.id.user_messages:
                UserMessageActivity.openActivity(getContext());
                break;
            case R.id.about:
                dialogAbout();
                break;
            case R.id.user_profile:
                dialogProfile();
                break;
            case R.id.user_password:
                dialogPassword();
                break;
            case R.id.user_signout:
                // The content view is set after show(), because AlertDialog installs its own
                // layout when shown and would otherwise replace the custom one. ColorDrawable(0)
                // makes the window background transparent.
                final AlertDialog confirm = new AlertDialog.Builder(getContext()).create();
                confirm.show();
                Window window = confirm.getWindow();
                window.setContentView(R.layout.dialog_confirm);
                window.setBackgroundDrawable(new ColorDrawable(0));
                TextView info = window.findViewById(R.id.confirm_info);
                TextView dialogCancel = window.findViewById(R.id.dialog_cancel);
                TextView dialogOk = window.findViewById(R.id.dialog_ok);
                info.setText(getResources().getString(R.string.text_logout_confrim));
                dialogCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirm.dismiss();
                    }
                });
                dialogOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Logout goes through DataUser, so the screen reacts in the shared result
                        // callback, not here.
                        dataUser.logout();
                        confirm.dismiss();
                    }
                });
                break;
            case R.id.user_blacklist:
                UserBlockActivity.openActivity(getContext());
                break;
            case R.id.user_threads:
                UserPostActivity.openActivity(getContext());
                break;
            case R.id.user_comments:
                UserCommentActivity.openActivity(getContext());
                break;
            case R.id.user_photo:
                UserPhotoActivity.openActivity(getContext());
                break;
            case R.id.user_collection:
                UserCollectionActivity.openActivity(getContext());
                break;
            case R.id.btn_misc:
                MiscActivity.openActivity(getContext());
                break;

            case R.id.btn_webs:
                // Opens the web view with the fixed "tools" page arguments.
                WebviewActivity.openActivity(getContext(),"tools","0","");
                break;

        }
    }

    protected void options() {
        // Built per tap. setCancelable(false) keeps the sheet from being dismissed by a tap
        // outside it.
        ActionSheet actionSheet = new ActionSheet(getContext()).builder();
        actionSheet.setTitle(getResources().getString(R.string.text_choose));
        actionSheet.setCancelable(false);
        // The camera item is offered only when Constants.enableCamera is set. It crops, so it
        // clears noCrop as the album-with-crop item does.
        if (Constants.enableCamera) {
            actionSheet.addSheetItem(getResources().getString(R.string.text_camera_crop), ActionSheet.SheetItemColor.Blue,
                    new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            noCrop = false;
                            PhotoUtils.photograph(FragmentUser.this);
                        }
                    });
        }
        // Both album items start the same picker and differ only in the noCrop value that
        // onActivityResult reads later.
        actionSheet.addSheetItem(getResources().getString(R.string.text_album_crop), ActionSheet.SheetItemColor.Blue,
                new ActionSheet.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        noCrop = false;
                        PhotoUtils.selectPictureFromAlbum(FragmentUser.this);
                    }
                }).addSheetItem(getResources().getString(R.string.text_album_nocrop), ActionSheet.SheetItemColor.Blue,
                new ActionSheet.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        noCrop = true;
                        PhotoUtils.selectPictureFromAlbum(FragmentUser.this);
                    }
                });
        actionSheet.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0 is Activity.RESULT_CANCELED, so a cancelled camera, picker or crop leaves path and the
        // avatar unchanged.
        if (resultCode == 0)
            return;
        if (requestCode == 10) {
            // Camera step: the photo file is found by PhotoUtils.filename, under FGOwiki/temp on
            // mounted external storage or else in the app files directory, and becomes the crop
            // source.
            File f = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                f = new File(Environment.getExternalStorageDirectory() + File.separator + "FGOwiki" + File.separator + "temp" + File.separator + PhotoUtils.filename);
            } else {
                f = new File(getActivity().getFilesDir() + File.separator + PhotoUtils.filename);
            }
            //调用照片截取
            path = PhotoUtils.getPath(getContext());
            if(TextUtils.isEmpty(path)){
                return;
            }
            Uri uri = UriPathUtils.getUri(getContext(), path);
            // The crop is asked for 1024 by 1024 output written to the uri built from path; its
            // result comes back as request 40.
            PhotoUtils.startPhotoZoom(FragmentUser.this, Uri.fromFile(f), 1024, 1024, uri);
        }

        // Steps 20 and 30 read the returned intent, so a result without data stops here unless it
        // is the crop result (40). A camera result has already been handled above.
        if(data == null && requestCode != PhotoUtils.PHOTOZOOMRESOULT)
            return ;

        // 不裁剪时直接按原图上传处理
        if(noCrop)
            requestCode = 30;

        // Album with crop: the picked image's uri from the intent is cropped into the same kind of
        // output uri as the camera step.
        if(requestCode == 20) {
            path = PhotoUtils.getPath(getContext());
            if(TextUtils.isEmpty(path)){
                return;
            }
            Uri uri = UriPathUtils.getUri(getContext(), path);
            PhotoUtils.startPhotoZoom(FragmentUser.this, data.getData(), 1024, 1024, uri);
        }

        if(requestCode == 30) {
            // Picked image without crop: the content uri is resolved to a file path, which is
            // compressed to Base64 directly.
            String photopath = PhotoUtils.getFileByUri(getActivity(), data.getData()).getPath();
            String imgBase64= PhotoUtils.compressBase64(photopath);
            // Upload happens only when compressBase64 returns non-null; otherwise the result is
            // dropped with no message.
            if(imgBase64!=null){
                dataUser.uploadPhoto(imgBase64);
            }
        }

        if(requestCode == 40){
            //取出保存时候的图片路径
            String imgBase64= PhotoUtils.compressBase64(path);
            if(imgBase64!=null){
                dataUser.uploadPhoto(imgBase64);
            }
        }

        // By now requestCode may have been rewritten to 30 by the noCrop branch, and that value is
        // what the superclass receives.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows sign-out or sign-in entry depending on the login state.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Also reloads the header each time the screen returns to the front, so edits made on
        // other screens show up.
        if (UserInfo.shared().user!= null) {
            userSignOut.setVisibility(View.VISIBLE);
            userSignIn.setVisibility(View.GONE);
            setInfo();
        } else {
            userSignOut.setVisibility(View.GONE);
            userSignIn.setVisibility(View.VISIBLE);
        }
    }

    private void dialogProfile() {
        // Profile editor. Its status view replaces tucaoProfile, where the request-44 callback
        // writes the save result.
        final CustomDialog dialog = new CustomDialog(getContext(), 1.0f, 1.0f);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_profile, null);
        final EditText alterNickname = view.findViewById(R.id.alter_nickname);
        final EditText alterIntro = view.findViewById(R.id.alter_intro);
        TextView profileBtn = view.findViewById(R.id.btn_profile);
        tucaoProfile = view.findViewById(R.id.tucao_profile);
        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname, intro;
                nickname = alterNickname.getText().toString();
                // When nickAlter is false the nickname is sent empty, and the box below is filled,
                // disabled and grayed.
                if (!UserInfo.shared().user.nickAlter) {
                    nickname = "";
                }
                intro = alterIntro.getText().toString();
                // Only nickname and intro are sent; the three other fields are empty strings, and
                // 44 is the request ID the callback matches.
                dataUser.updateProfile(nickname, intro, "", "", "", 44);
                // The local intro is updated as soon as the request is sent, before the server
                // answers.
                UserInfo.shared().user.intro = intro;
            }
        });
        if (!UserInfo.shared().user.nickAlter) {
            alterNickname.setText(UserInfo.shared().user.nickname);
            alterNickname.setEnabled(false);
            alterNickname.setTextColor(getResources().getColor(R.color.textLightGray));
        }
        alterIntro.setText(UserInfo.shared().user.intro);
        TextView profileBack = view.findViewById(R.id.profile_back);
        profileBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Each dialog here is full-size, undimmed and uses a transparent window background, so
        // only the inflated layout is seen.
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.getWindow().setDimAmount(0.0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    private void dialogPassword() {
        final CustomDialog dialog = new CustomDialog(getContext(), 1.0f, 1.0f);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_password, null);
        TextView btnPassword = view.findViewById(R.id.btn_password);
        final EditText password = view.findViewById(R.id.alter_password);
        final EditText confirm = view.findViewById(R.id.alter_confirm);
        tucaoPassword = view.findViewById(R.id.tucao_password);
        btnPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String psw = password.getText().toString();
                String re = confirm.getText().toString();
                // Both boxes must match and be non-empty. For example "abc" and "abd" show the
                // failure text and send nothing.
                if (psw.isEmpty() || !psw.equals(re)) {
                    tucaoPassword.setText(getResources().getString(R.string.text_password_fail));
                    return;
                }
                //提交密码
                dataUser.updatePassword(psw);
            }
        });
        TextView passwordBack = view.findViewById(R.id.password_back);
        passwordBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.getWindow().setDimAmount(0.0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    private void dialogFeedback() {
        final CustomDialog dialog = new CustomDialog(getContext(), 1.0f, 1.0f);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_feedback, null);
        TextView btnFeedback = view.findViewById(R.id.btn_feedback);
        final EditText feedback = view.findViewById(R.id.alter_feedback);
        tucaoFeedback = view.findViewById(R.id.tucao_feedback);
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as typed and the box is cleared right away. The outcome appears
                // in tucaoFeedback through the request-46 callback.
                String psw = feedback.getText().toString();
                dataUser.feedback(psw);
                feedback.getText().clear();
            }
        });
        TextView passwordBack = view.findViewById(R.id.feedback_back);
        passwordBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.getWindow().setDimAmount(0.0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    private void dialogAbout() {
        final CustomDialog dialog = new CustomDialog(getContext(), 1.0f, 1.0f);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_about, null);
        TextView aboutBack = view.findViewById(R.id.about_back);
        TextView alterUpdate = view.findViewById(R.id.alter_update);

        // The update link is set up only when Constants.UPDATE_VERSION differs from the literal
        // "1.9"; otherwise the view keeps its layout text and has no click action.
        if (!Constants.UPDATE_VERSION.equals("1.9")) {
            String update = String.format(getResources().getString(R.string.text_version_update), Constants.UPDATE_VERSION);
            alterUpdate.setText(update);
            alterUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW with UPDATE_URL lets the system pick a handler. A failure such
                    // as no handler being found is printed and otherwise ignored.
                    try {
                        Intent viewIntent =new Intent();
                        viewIntent.setAction("android.intent.action.VIEW");
                        viewIntent.setData(Uri.parse(Constants.UPDATE_URL));
                        startActivity(viewIntent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
        aboutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.getWindow().setDimAmount(0.0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    private void dialogGuide() {
        final CustomDialog dialog = new CustomDialog(getContext(), 1.0f, 1.0f);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_guide, null);
        View guideTop = view.findViewById(R.id.guide_top);
        View guideBottom = view.findViewById(R.id.guide_bottm);
        TextView guideText = view.findViewById(R.id.guide_text);

        // The overlay geometry is set in code: the top band is 135 dp high and the bottom part
        // starts 175 dp down, converted by dp2px.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) guideTop.getLayoutParams();
        params.height = dp2px(135);
        guideTop.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) guideBottom.getLayoutParams();
        params.setMargins(0, dp2px(175), 0, 0);
        guideBottom.setLayoutParams(params);
        guideText.setText(getResources().getString(R.string.text_guide_nickname));

        // Tapping the guide text is the only way shown to close the overlay.
        guideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.getWindow().setDimAmount(0.0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    private void makeToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private int dp2px(int dp) {
        // Scales by Constants.density and truncates. At density 1.5, dp2px(135) gives 202.5, which
        // becomes 202 px; at 2.0 it gives 270.
        return (int) (dp * Constants.density);
    }
}
