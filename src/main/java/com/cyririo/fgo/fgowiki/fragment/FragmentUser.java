/*
 * Shows the signed-in user's profile card and account menu, and sends each tap to a dialog, an
 * activity or the login screen. onCreateView inflates the layout, and bind() looks up the views
 * and makes this fragment their click listener. doInit() must run after that, because init()
 * creates the DataUser whose callbacks refresh the card and fill the status line of whichever
 * dialog is open. Account state is read from the shared UserInfo singleton on every use, not kept
 * in a field. Avatar changes start in options(), pass through an external camera, album or crop
 * activity, and come back through onActivityResult, which keeps the crop path and the no-crop
 * choice in fields between calls.
 */
package com.cyririo.fgo.fgowiki.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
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

import com.cyririo.fgo.fgowiki.Constants;
import com.cyririo.fgo.fgowiki.R;
import com.cyririo.fgo.fgowiki.activity.LoginActivity;
import com.cyririo.fgo.fgowiki.activity.MiscActivity;
import com.cyririo.fgo.fgowiki.activity.UserBlockActivity;
import com.cyririo.fgo.fgowiki.activity.UserCollectionActivity;
import com.cyririo.fgo.fgowiki.activity.UserCommentActivity;
import com.cyririo.fgo.fgowiki.activity.UserInfoActivity;
import com.cyririo.fgo.fgowiki.activity.UserMessageActivity;
import com.cyririo.fgo.fgowiki.activity.UserPhotoActivity;
import com.cyririo.fgo.fgowiki.activity.UserPostActivity;
import com.cyririo.fgo.fgowiki.activity.WebviewActivity;
import com.cyririo.fgo.fgowiki.data.DataUser;
import com.cyririo.fgo.fgowiki.data.UserInfo;
import com.cyririo.fgo.fgowiki.utils.PhotoUtils;
import com.cyririo.fgo.fgowiki.utils.UriPathUtils;
import com.cyririo.fgo.fgowiki.utils.Utils;
import com.cyririo.fgo.fgowiki.widget.ActionSheet;
import com.cyririo.fgo.fgowiki.widget.CustomDialog;
import com.cyririo.fgo.fgowiki.widget.RoundSpan;
import com.cyririo.fgo.fgowiki.widget.UrlImageView;

import java.io.File;

public class FragmentUser extends BaseFragment implements View.OnClickListener {
    /**
     * Root of the inflated layout, set in onCreateView; bind() looks up every child view through
     * it, so bind() must not run before onCreateView.
     */
    private View view;

    private UrlImageView userAvatar;
    private TextView username;
    private TextView userTitle;
    private TextView userRmexp;
    private TextView userIntro;
    private TextView userSignIn;
    private TextView userSignOut;
    private TextView userMessages;
    private TextView userProfile;
    private TextView userPassword;
    private TextView userCollection;
    private TextView userPhoto;
    private TextView userComments;
    private TextView userThreads;

    private Switch adminSwitch;
    private TextView adminManage;

    private TextView feedback;
    private TextView about;

    /**
     * Destination file of the most recent crop request, set under result codes 10 and 20 and read
     * later under code 40, which carries no Intent of its own.
     */
    private String path;

    private TextView btnMisc;
    private TextView btnWebs;

    /**
     * Created only in init(), so logout, profile, password and feedback actions need doInit() to
     * have run first.
     */
    private DataUser dataUser;

    /**
     * Status lines inside the profile, password and feedback dialogs. Each is reassigned whenever
     * its dialog is built, and the DataUser listener writes success or failure text into the most
     * recent one.
     */
    private TextView tucaoProfile;
    private TextView tucaoPassword;
    private TextView tucaoFeedback;

    private TextView userBlock;

    /**
     * True after the uncropped album item is chosen, false after the cropped one; onActivityResult
     * reads it to skip the crop step.
     */
    private boolean noCrop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across activity recreation lets path, noCrop and dataUser survive
        // while an external camera, album or crop activity is in front.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached here because the container adds the returned view; bind()
        // needs view to be set, so it runs after the inflate.
        view = inflater.inflate(R.layout.fragment_user, container, false);
        bind();
        return view;
    }

    /**
     * init() comes before setInfo() so the listener and the admin controls exist before the first
     * refresh; both touch views, so this needs onCreateView to have finished.
     */
    public void doInit() {
        init();
        setInfo();
    }

    /**
     * Every clickable row goes to the single onClick below, which tells them apart by view id.
     */
    public void bind() {
        userAvatar = (UrlImageView) view.findViewById(R.id.user_avatar);
        username = (TextView) view.findViewById(R.id.user_nickname);
        userTitle = (TextView) view.findViewById(R.id.user_title);
        userRmexp = (TextView) view.findViewById(R.id.user_rmexp);
        userIntro = (TextView) view.findViewById(R.id.user_intro);
        userSignOut = (TextView) view.findViewById(R.id.user_signout);
        userSignIn = (TextView) view.findViewById(R.id.user_signin);
        userProfile = (TextView) view.findViewById(R.id.user_profile);
        userPassword = (TextView) view.findViewById(R.id.user_password);
        userThreads = (TextView) view.findViewById(R.id.user_threads);
        userComments = (TextView) view.findViewById(R.id.user_comments);
        userCollection = (TextView) view.findViewById(R.id.user_collection);
        userPhoto = (TextView) view.findViewById(R.id.user_photo);
        userMessages = (TextView) view.findViewById(R.id.user_messages);
        userBlock = (TextView) view.findViewById(R.id.user_blacklist);
        feedback = (TextView) view.findViewById(R.id.feedback);
        btnMisc = (TextView) view.findViewById(R.id.btn_misc);
        btnWebs = (TextView) view.findViewById(R.id.btn_webs);
        adminSwitch = (Switch) view.findViewById(R.id.admin_switch);
        adminManage = (TextView) view.findViewById(R.id.admin_manage);
        about = (TextView) view.findViewById(R.id.about);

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
        // Tapping the nickname opens that user's info page. For a signed-out user, onClick sends
        // this tap to login instead.
        username.setOnClickListener(this);

        userTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Calling this again replaces dataUser and its listener, so callbacks from the old instance no
     * longer reach this fragment.
     */
    public void init() {
        dataUser = new DataUser();
        dataUser.setOnFinishListener(new DataUser.OnFinishListener() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(int task, int response) {
                // Tasks 22 and 25 repaint the card from UserInfo, and task 26 opens the login
                // screen; the task ids come from DataUser.
                if (task == 22 || task == 25) {
                    Log.e("login", "FragmentUser init taskId=" + task);
                    setInfo();
                } else if (task == 26) {
                    LoginActivity.openActivity(getContext());
                } else if (task == 44) {
                    // 10: the nickname was rejected
                    if (response == 10) {
                        // The text goes to the status line taken from the profile dialog the last
                        // time dialogProfile ran.
                        tucaoProfile.setText(getResources().getString(R.string.text_nickname_fial));
                    } else {
                        setInfo();
                        tucaoProfile.setText(getResources().getString(R.string.text_saved_success));
                    }
                } else if (task == 45) {
                    // Tasks 45 and 46 only write a success message into the password or feedback
                    // dialog's status line; nothing on the card changes.
                    tucaoPassword.setText(getResources().getString(R.string.text_saved_success));

                } else if (task == 46) {
                    tucaoFeedback.setText(getResources().getString(R.string.text_tucao_success));
                }
            }

            @Override
            public void onFailed(int taskId, String result, String message) {
                // Every failed task, whatever its id, shows the server message as a short toast
                // and leaves the dialog status lines as they were.
                makeToast(message);
            }
        });

        // The admin switch and manage row are shown only if isBms is already true when init runs.
        // The switch writes its state back into the shared flag, so turning it off does not hide
        // these controls but does change isBms for every other reader.
        if (UserInfo.shared().forum.isBms) {
            adminSwitch.setVisibility(View.VISIBLE);
            adminSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        UserInfo.shared().forum.isBms = true;
                    } else {
                        UserInfo.shared().forum.isBms = false;
                    }
                }
            });

            adminManage.setVisibility(View.VISIBLE);
            adminManage.setOnClickListener(this);
        }

        // The guide overlay shows only while the account is still allowed to change its nickname,
        // which is the same flag that unlocks the nickname field in dialogProfile.
        if (UserInfo.shared().user != null && UserInfo.shared().user.nickAlter) {
            dialogGuide();
        }
    }

    /**
     * For a signed-out user the card is filled with the anonymous placeholders and the experience
     * line is cleared. Otherwise it is rebuilt from UserInfo.shared().user and forum.
     */
    public void setInfo() {
        if (UserInfo.shared().user == null) {
            userAvatar.setImageURL("", "avatar");
            username.setText(getString(R.string.text_anoumous));
            userIntro.setText(getString(R.string.text_anoumous_intro));
            userTitle.setText(getString(R.string.text_anoumous_level));
            userRmexp.setText(null);
        } else {
            // An empty avatar URL leaves the image view as it was. The URL is also stored as the
            // view's tag.
            if (!UserInfo.shared().user.avatarUrl.isEmpty()) {
                userAvatar.setTag(UserInfo.shared().user.avatarUrl);
                userAvatar.setImageURL(UserInfo.shared().user.avatarUrl, "avatar");
            }
            username.setText(UserInfo.shared().user.nickname);
            userIntro.setText(UserInfo.shared().user.intro);

            // text_usertitle is filled with the forum level first and the title second, for
            // example level 5 and its title, in that order.
            String atitle = String.format(getResources().getString(R.string.text_usertitle), UserInfo.shared().forum.level, UserInfo.shared().forum.title);
            SpannableString spannableString = new SpannableString(atitle);
            // One RoundSpan covers the whole title string, from index 0 to its length, drawn with
            // the dark main color and gray text.
            spannableString.setSpan(
                    new RoundSpan(
                            getResources().getColor(R.color.colorMainDark),
                            getResources().getColor(R.color.textGray),
                            10),
                    0,
                    spannableString.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            userTitle.setText(getResources().getString(R.string.text_user_level));
            userTitle.setText(spannableString);
            userTitle.append("");

            // Only the forum experience value is formatted in; the plain SpannableString carries
            // no span.
            String aexp = String.format(getResources().getString(R.string.text_userexp), UserInfo.shared().forum.exp);
            spannableString = new SpannableString(aexp);
            userRmexp.setText(spannableString);
        }
    }

    /**
     * A signed-out user reaches only about, misc and the web tools; any other tap, such as on
     * messages, opens the login screen and nothing else.
     */
    public void onClick(View view) {
        if (UserInfo.shared().user == null
                && view.getId() != R.id.about
                && view.getId() != R.id.btn_misc
                && view.getId() != R.id.btn_webs) {
            LoginActivity.openActivity(getContext());
        } else {
            switch (view.getId()) {
                case R.id.user_avatar: {
                    options();
                }
                break;
                case R.id.user_signout: {
                    // The dialog is shown before its window content is replaced with
                    // dialog_confirm, and the lookups that follow search that replaced layout.
                    final AlertDialog confirmDialog = new AlertDialog.Builder(getContext()).create();
                    confirmDialog.show();
                    Window aWindow = confirmDialog.getWindow();
                    aWindow.setContentView(R.layout.dialog_confirm);
                    // A color of 0 is fully transparent, so only the layout's own background is
                    // visible.
                    aWindow.setBackgroundDrawable(new ColorDrawable(0));

                    TextView confirmInfo = (TextView) aWindow.findViewById(R.id.confirm_info);
                    TextView confirmCancel = (TextView) aWindow.findViewById(R.id.dialog_cancel);
                    TextView confirmOk = (TextView) aWindow.findViewById(R.id.dialog_ok);

                    confirmInfo.setText(getResources().getString(R.string.text_logout_confrim));

                    confirmCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDialog.dismiss();
                        }
                    });

                    confirmOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The outcome of the logout request arrives through the DataUser
                            // listener set in init, not here.
                            dataUser.logout();
                            confirmDialog.dismiss();
                        }
                    });
                }
                break;
                case R.id.user_profile: {
                    dialogProfile();
                }
                break;
                case R.id.user_password: {
                    dialogPassword();
                }
                break;
                case R.id.user_threads: {
                    UserPostActivity.openActivity(getContext());
                }
                break;
                case R.id.user_comments: {
                    UserCommentActivity.openActivity(getContext());
                }
                break;
                case R.id.user_collection: {
                    UserCollectionActivity.openActivity(getContext());
                }
                break;
                case R.id.user_photo: {
                    UserPhotoActivity.openActivity(getContext());
                }
                break;
                case R.id.user_messages: {
                    UserMessageActivity.openActivity(getContext());
                }
                break;
                case R.id.user_blacklist: {
                    UserBlockActivity.openActivity(getContext());
                }
                break;
                case R.id.feedback: {
                    dialogFeedback();
                }
                break;
                case R.id.about: {
                    dialogAbout();
                }
                break;
                case R.id.btn_webs: {
                    // Opens the web view with the fixed arguments "tools", "0" and an empty
                    // string.
                    WebviewActivity.openActivity(getContext(), "tools", "0", "");
                }
                break;
                case R.id.btn_misc: {
                    MiscActivity.openActivity(getContext());
                }
                break;
                case R.id.user_nickname: {
                    // user is non-null here, because the guard above sends signed-out taps to
                    // login.
                    UserInfoActivity.openActivity(getContext(), UserInfo.shared().user.userId);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the avatar source sheet: the camera item only when Constants.enableCamera is set,
     * then album with crop and album without crop.
     */
    protected void options() {
        ActionSheet cameraSheet = new ActionSheet(getContext()).builder();

        cameraSheet.setTitle(getResources().getString(R.string.text_choose));
        cameraSheet.setCancelable(false);

        if (Constants.enableCamera) {
            cameraSheet.addSheetItem(getResources().getString(R.string.text_camera_crop), ActionSheet.SheetItemColor.Blue,
                    new ActionSheet.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // The camera item leaves noCrop untouched, so the value from an
                            // earlier album choice still applies to later album results.
                            PhotoUtils.photograph(FragmentUser.this);
                        }
                    });
        }

        cameraSheet.addSheetItem(getResources().getString(R.string.text_album_crop), ActionSheet.SheetItemColor.Blue,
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

        cameraSheet.show();
    }

    /**
     * Handles the camera, album and crop results. A camera or cropped-album pick starts a 1024 by
     * 1024 crop into a fresh path, and an uncropped pick or a finished crop is compressed to
     * Base64 and uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result does nothing, not even the super call, and path keeps its previous
        // value.
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        // 10: photo taken with the camera
        if (requestCode == 10) {
            File outFile;
            // The camera's output file goes under FGOwiki/temp on external storage when it is
            // mounted, and in the app's files directory when it is not.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                outFile = new File(Environment.getExternalStorageDirectory() + File.separator
                        + "FGOwiki" + File.separator + "temp" + File.separator + PhotoUtils.filename);
            } else {
                outFile = new File(getActivity().getFilesDir() + File.separator + PhotoUtils.filename);
            }

            // The crop target is stored in the field rather than a local, because the crop result
            // under code 40 reads it back.
            path = PhotoUtils.getPath(getContext());
            if (TextUtils.isEmpty(path)) {
                return;
            }
            // PhotoUtils.startPhotoZoom receives this Uri as the place to write the crop.
            Uri localUri = UriPathUtils.getUri(getContext(), path);

            PhotoUtils.startPhotoZoom(this, Uri.fromFile(outFile), 1024, 1024, localUri);
        }

        // Results that carry no Intent stop here, except the crop result (40), which reads only
        // the saved path. The camera case above is handled before this check.
        if (data == null && requestCode != 40) {
            return;
        }

        // Once noCrop is set, it rewrites an album result (code 20) to 30. Only the
        // album items in options() set it, so it reflects the most recent album choice. The camera
        // item leaves it as it was.
        if (noCrop && requestCode == 20) {
            // For example, after choosing album without crop, an album result with code 20 is
            // treated as 30, so it is uploaded directly and no crop starts.
            requestCode = 30;
        }

        // 20: picture picked from the album, to be cropped
        if (requestCode == 20) {
            path = PhotoUtils.getPath(getContext());
            if (TextUtils.isEmpty(path)) {
                return;
            }

            Uri localUri = UriPathUtils.getUri(getContext(), path);

            // Unlike the camera case, the crop source is the Uri the album returned in the Intent.
            PhotoUtils.startPhotoZoom(this, data.getData(), 1024, 1024, localUri);
        }

        // 30: picture picked from the album, uploaded uncropped
        if (requestCode == 30) {
            // This local path hides the field, so the crop path stored earlier is not changed by
            // an uncropped upload.
            File file = PhotoUtils.getFileByUri(getActivity(), data.getData());
            String path = file.getPath();

            String base64 = PhotoUtils.compressBase64(path);
            // When compression returns null, nothing is uploaded and no message is shown.
            if (base64 != null) {
                dataUser.uploadPhoto(base64);
            }
        }

        // 40: cropped picture written to path
        if (requestCode == 40) {
            // Reads the field path that was set when the crop was started under code 10 or 20.
            String base64 = PhotoUtils.compressBase64(path);
            if (base64 != null) {
                dataUser.uploadPhoto(base64);
            }
        }
        // The super call runs only for results that did not return early above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("login", "onResume user=" + UserInfo.shared().user);
        setInfo();
        if (UserInfo.shared().user != null) {
            userSignOut.setVisibility(View.VISIBLE);
            userSignIn.setVisibility(View.GONE);
        } else {
            userSignOut.setVisibility(View.GONE);
            userSignIn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the edit-profile dialog and sends the request as task 44; the listener in init
     * reports the result in tucaoProfile.
     */
    private void dialogProfile() {
        final CustomDialog dialog = new CustomDialog(getContext(), 1.0f, 1.0f);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_profile, null);
        final EditText profileNickname = (EditText) contentView.findViewById(R.id.alter_nickname);
        final EditText profileIntro = (EditText) contentView.findViewById(R.id.alter_intro);
        TextView dialogButtom = (TextView) contentView.findViewById(R.id.btn_profile);
        tucaoProfile = (TextView) contentView.findViewById(R.id.tucao_profile);

        dialogButtom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = profileNickname.getText().toString();
                // When the nickname may not be changed, an empty nickname is sent in place of the
                // one in the field.
                if (!UserInfo.shared().user.nickAlter) {
                    nickname = "";
                }
                String intro = profileIntro.getText().toString();
                // The 44 passed here is the task id the listener in init checks to report the
                // profile result.
                dataUser.updateProfile(nickname, intro, "", "", "", 44);

                // The local intro is updated as soon as the request is sent, without waiting for
                // the task 44 callback.
                UserInfo.shared().user.intro = intro;
            }
        });

        // The nickname field is then filled, locked and grayed out.
        if (!UserInfo.shared().user.nickAlter) {
            profileNickname.setText(UserInfo.shared().user.nickname);
            profileNickname.setEnabled(false);
            profileNickname.setTextColor(getResources().getColor(R.color.textLightGray));
        }

        profileIntro.setText(UserInfo.shared().user.intro);

        TextView profileBack = (TextView) contentView.findViewById(R.id.profile_back);
        profileBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // No dimming and a transparent window background, so only the inflated layout is visible.
        dialog.getWindow().setDimAmount(0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.show();
    }

    /**
     * Builds the change-password dialog; a request is sent only after both fields pass the local
     * check.
     */
    private void dialogPassword() {
        final CustomDialog dialog = new CustomDialog(getContext(), 1.0f, 1.0f);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_password, null);
        TextView dialogButtom = (TextView) contentView.findViewById(R.id.btn_password);
        final EditText password = (EditText) contentView.findViewById(R.id.alter_password);
        final EditText confirm = (EditText) contentView.findViewById(R.id.alter_confirm);
        tucaoPassword = (TextView) contentView.findViewById(R.id.tucao_password);

        dialogButtom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String p1 = password.getText().toString();
                String p2 = confirm.getText().toString();

                // For example, "abc" and "abd" show the failure text and send nothing, and so do
                // two empty fields; only equal, non-empty values are sent.
                if (p1.isEmpty() || p1.equals(p2) == false) {
                    tucaoPassword.setText(getResources().getString(R.string.text_password_fail));
                } else {
                    dataUser.updatePassword(p1);
                }
            }
        });

        TextView profileBack = (TextView) contentView.findViewById(R.id.password_back);
        profileBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        dialog.getWindow().setDimAmount(0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.show();
    }

    /**
     * Builds the feedback dialog; the listener in init writes the success text into tucaoFeedback.
     */
    private void dialogFeedback() {
        final CustomDialog dialog = new CustomDialog(getContext(), 1.0f, 1.0f);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_feedback, null);
        TextView dialogButtom = (TextView) contentView.findViewById(R.id.btn_feedback);
        final EditText feedback = (EditText) contentView.findViewById(R.id.alter_feedback);
        tucaoFeedback = (TextView) contentView.findViewById(R.id.tucao_feedback);

        dialogButtom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = feedback.getText().toString();
                // The text is sent as typed, even when empty, and the field is cleared right after
                // the request leaves.
                dataUser.feedback(content);
                feedback.getText().clear();
            }
        });

        TextView feedbackBack = (TextView) contentView.findViewById(R.id.feedback_back);
        feedbackBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        dialog.getWindow().setDimAmount(0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.show();
    }

    /**
     * Builds the about dialog and offers an update link only when the installed version name
     * differs from Constants.UPDATE_VERSION.
     */
    private void dialogAbout() {
        final CustomDialog dialog = new CustomDialog(getContext(), 1.0f, 1.0f);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_about, null);
        TextView aboutBack = (TextView) contentView.findViewById(R.id.about_back);
        TextView alterUpdate = (TextView) contentView.findViewById(R.id.alter_update);

        // Any difference counts, not only a newer version; when the names match, alter_update
        // keeps its layout text and gets no click handler.
        if (!Constants.UPDATE_VERSION.equals(Utils.getAppVersionName())) {
            alterUpdate.setText(String.format(getResources().getString(R.string.text_version_update), Constants.UPDATE_VERSION));
            alterUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // startActivity fails when no app can handle the VIEW intent; the exception is
                    // caught and only printed, so the dialog stays open.
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(Constants.UPDATE_URL);
                        intent.setData(content_url);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        aboutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        dialog.getWindow().setDimAmount(0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.show();
    }

    /**
     * Builds the nickname guide overlay; tapping the guide text dismisses it.
     */
    private void dialogGuide() {
        final CustomDialog dialog = new CustomDialog(getContext(), 1.0f, 1.0f);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_guide, null);

        View guideTop = contentView.findViewById(R.id.guide_top);
        View guideBottom = contentView.findViewById(R.id.guide_bottm);
        TextView guideText = (TextView) contentView.findViewById(R.id.guide_text);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) guideTop.getLayoutParams();
        // For example, with a density of 3.0 the top block is 405 px tall and the bottom block
        // starts 525 px down.
        params.height = dp2px(135);
        guideTop.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) guideBottom.getLayoutParams();
        params.setMargins(0, dp2px(175), 0, 0);
        guideBottom.setLayoutParams(params);

        guideText.setText(getResources().getString(R.string.text_guide_nickname));
        guideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        dialog.getWindow().setDimAmount(0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.show();
    }

    /**
     * Shows the given text as a short toast in the fragment's context.
     */
    private void makeToast(String what) {
        Toast.makeText(getContext(), what, Toast.LENGTH_SHORT).show();
    }

    /**
     * The cast drops any fraction, so 135 dp at a density of 1.5 gives 202 px, not 203.
     */
    private int dp2px(int dps) {
        return (int) (dps * Constants.density);
    }
}
