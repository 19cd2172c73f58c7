/*
 * Shows the privacy terms and records the user's choice as the "privacy" flag in the "FGOwiki"
 * preferences. If the user agrees, PermissionHelper asks for four permissions, and any handled
 * outcome leads to finished, which opens MainActivity and closes this screen. If the user
 * declines, the flag is set to false and a dialog opens: cancel closes the activity and OK only
 * dismisses the dialog. When permissions are refused, the camera and recording flags in Constants
 * are switched off before the app moves on.
 */
package com.cyririo.fgo.fgowiki.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyririo.fgo.fgowiki.Constants;
import com.cyririo.fgo.fgowiki.R;
import com.cyririo.fgo.fgowiki.permission.PermissionHelper;
import com.cyririo.fgo.fgowiki.permission.PermissionInterface;
import com.cyririo.fgo.fgowiki.utils.StringUtils;
import com.cyririo.fgo.fgowiki.widget.MyClickableSpan;

public class PermissionActivity extends Activity implements PermissionInterface, View.OnClickListener  {
    private SharedPreferences sharePref;
    private PermissionHelper mPermissionHelper;
    private TextView btnConfirm;
    private TextView btnCancel;
    private TextView tv_privacy;
    private AlertDialog dialogExit;
    /**
     * One editor is used for both buttons; apply writes the change in the background.
     */
    private SharedPreferences.Editor editor;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_update);
        sharePref = getSharedPreferences("FGOwiki", MODE_PRIVATE);
        editor = sharePref.edit ();
        bind();
    }

    private void bind(){
        btnCancel = findViewById(R.id.tv_privacy_disagree);
        btnConfirm = findViewById(R.id.tv_privacy_confirm);
        tv_privacy = findViewById(R.id.tv_privacy);
        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        tv_privacy = (TextView) findViewById(R.id.tv_privacy);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The custom touch listener and LinkMovementMethod are both set so clicks on the span
        // inside the text reach it.
        tv_privacy.setOnTouchListener(new StringUtils.LinkMovementMethodOverride());
        tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());

        builder.append(getString(R.string.privacy));

        MyClickableSpan span3 = new MyClickableSpan(false, false) {
            @Override
            public void onClick(View tv) {
                // Tapping the linked span opens the privacy policy URL in WebviewActivity.
                WebviewActivity.openActivity(PermissionActivity.this, getString(R.string.privacy_url));
            }
        };

        // links the privacy policy title inside the privacy text
        builder.setSpan(span3, 344, 350, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_privacy.setText(builder);
    }

    public void finished(){
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in the
        // task, and this screen then finishes itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    
    private void dialogExit(String str) {
        if (this.dialogExit != null) {
            this.dialogExit = null;
        }
        // A fresh dialog is built on every call; show() comes before setContentView so the custom
        // layout replaces the content the dialog installs when shown.
        this.dialogExit = new AlertDialog.Builder(this).create();
        this.dialogExit.show();
        Window window = this.dialogExit.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        // A colour of 0 makes the window background transparent, so only the custom layout is
        // visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView confirm_info = (TextView) window.findViewById(R.id.confirm_info);
        TextView btnCancel = (TextView) window.findViewById(R.id.dialog_cancel);
        TextView btnComfirm = (TextView) window.findViewById(R.id.dialog_ok);
        confirm_info.setText(str);
        // Cancel leaves the app screen; OK only dismisses the dialog, so the user can choose
        // again.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogExit.dismiss();
                finish();
            }
        });
        btnComfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogExit.dismiss();
            }
        });
    }

    public void requestPermissions(){
        mPermissionHelper = new PermissionHelper(this, this);
        mPermissionHelper.requestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper may not exist yet here, for example after the activity is recreated, so a new
        // one is built to read the result.
        if (mPermissionHelper == null) {
            mPermissionHelper = new PermissionHelper(this, this);
        }
        // When the helper has handled this request's result, the app moves on to the main screen
        // and skips the default handling.
        if (mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults)) {
            //权限请求结果，并已经处理了该回调
            finished();
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
        };
    }

    @Override
    public void requestPermissionsSuccess() {
        finished();
    }

    @Override
    public void requestPermissionsFail() {
        // Recording and camera features are switched off in Constants, but the app still moves on
        // to the main screen.
        Constants.enableCamera = false;
        Constants.enableRecord = false;
        finished();
    }

    @Override
    public int getPermissionsRequestCode() {
        // The request is sent with this code, and returned results are matched against it.
        return 10000;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.tv_privacy_disagree:
                editor.putBoolean("privacy",false);
                editor.apply();
                Log.e("onClick","privacy="+sharePref.getBoolean("privacy",false));
                // The message says the Privacy Policy must be accepted before the app can be used
                // normally.
                dialogExit("须同意《隐私政策》才能正常使用FGOwiki APP哦");
                break;
            case R.id.tv_privacy_confirm:
                editor.putBoolean("privacy",true);
                editor.apply(); 
                Log.e("onClick","privacy="+sharePref.getBoolean("privacy",false));
                // Permissions are asked for only after the consent flag has been stored as true.
                requestPermissions();
                break;
            default: 
                break;
        }
    }
}
