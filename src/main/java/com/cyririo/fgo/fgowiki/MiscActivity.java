/*
 * Settings screen that shows its switches from the shared Constants flags and writes every toggle
 * back to Constants at once. It also saves each change through UserInfo, but only while a user is
 * logged in. Switching night mode also opens ModeActivity to show the day or night layout. The
 * screen shows the sizes of the data and temp cache folders and can delete either one. It also
 * lets a logged-in user pick an album photo, which is compressed, uploaded, and stored as the
 * "splash" setting from the server's reply.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

public class MiscActivity extends BaseActivity implements View.OnClickListener {
    private TextView clearCache;
    private TextView statusHint;
    private TextView userSplash;
    private Switch forumSwitch;
    private Switch bellSwitch;
    private Switch modeSwitch;
    private Switch audioSwitch;
    private Switch statusSwitch;
    private TextView btnBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_misc);
        setStatusBarColor();
        init();
        fileSize();
    }
    public void init() {
        btnBack = (TextView) findViewById(R.id.misc_back);
        clearCache = (TextView) findViewById(R.id.clear_cache);
        forumSwitch = (Switch) findViewById(R.id.forum_sets);
        modeSwitch = (Switch) findViewById(R.id.night_sets);
        audioSwitch = (Switch) findViewById(R.id.audio_mic);
        bellSwitch = (Switch) findViewById(R.id.ring_bell);
        statusSwitch = (Switch) findViewById(R.id.status_bar);
        statusHint  = (TextView) findViewById(R.id.status_bar_hint);
        userSplash = (TextView) findViewById(R.id.user_splash);
        clearCache.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        userSplash.setOnClickListener(this);
        // Each switch's starting state is set before its listener is attached, so restoring the
        // saved state does not fire the listener and save the value again.
        if (!Constants.statusBar) {
            statusSwitch.setChecked(true);
            statusHint.setText(getResources().getString(R.string.text_status_system));
        }
        // This switch is inverted: checked means Constants.statusBar is false and is saved as "0",
        // and unchecked means true, saved as "1".
        statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String status;
                if (isChecked) {
                    statusHint.setText(getResources().getString(R.string.text_status_system));
                    Constants.statusBar = false;
                    status = "0";
                } else {
                    statusHint.setText(getResources().getString(R.string.text_status_light));
                    Constants.statusBar = true;
                    status = "1";
                }
                // Logged-out users still change the local flag, but nothing is saved. The same
                // rule applies to every switch below.
                if (UserInfo.shared().user != null)
                    UserInfo.shared().setConfs("status_bar", status, "", "1");
            }
        });
        if (Constants.noPicture) {
            forumSwitch.setChecked(true);
        }
        forumSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String nopic;
                if (isChecked) {
                    Constants.noPicture = true;
                    nopic = "1";
                } else {
                    Constants.noPicture = false;
                    nopic = "0";
                }
                if (UserInfo.shared().user != null)
                    UserInfo.shared().setConfs("no_picture", nopic, "", "1");
            }
        });
        if (Constants.nightMode) {
            modeSwitch.setChecked(true);
        }
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String night;
                if (isChecked) {
                    Constants.nightMode = true;
                    night = "1";
                } else {
                    Constants.nightMode = false;
                    night = "0";
                }
                if (UserInfo.shared().user != null)
                    UserInfo.shared().setConfs("night_mode", night, "", "1");
                // The same "0"/"1" value is passed as the mode extra, so ModeActivity shows the
                // day layout for "0" and the night layout otherwise.
                ModeActivity.openActivity(MiscActivity.this, night);
            }
        });
        if (Constants.ringBell) {
            bellSwitch.setChecked(true);
        }
        bellSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String ring;
                if (isChecked) {
                    Constants.ringBell = true;
                    ring = "1";
                } else {
                    Constants.ringBell = false;
                    ring = "0";
                }
                if (UserInfo.shared().user != null) {
                    UserInfo.shared().setConfs("ring_bell", ring, "", "1");
                    // Turning the bell off also clears the saved bell_track value.
                    if (ring.equals("0")) {
                        UserInfo.shared().setConfs("bell_track", "", "", "1");
                    }
                }
            }
        });
        if (Constants.enableRecord) {
            audioSwitch.setChecked(true);
        }
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String record;
                if (isChecked) {
                    Constants.enableRecord = true;
                    record = "1";
                } else {
                    Constants.enableRecord = false;
                    record = "0";
                }
                if (UserInfo.shared().user != null)
                    UserInfo.shared().setConfs("audio_mic", record, "", "1");
            }
        });
    }
    @Override
    public void onClick(View v) {
        // Logged-out users are sent to the login screen for any click except back and clear cache,
        // so photoOptions is only reached with a logged-in user.
        if (UserInfo.shared().user == null && v.getId() != R.id.misc_back && v.getId() != R.id.clear_cache) {
            LoginActivity.openActivity(this);
            return;
        }
        switch (v.getId()) {
            case R.id.misc_back:
                finish();
                break;
            case R.id.clear_cache:
                dialogCache();
                break;
            case R.id.user_splash:
                photoOptions();
                break;
            default:
                break;
        }
    }
    private void photoOptions() {
        ActionSheet actionSheet = new ActionSheet(this).builder();
        actionSheet.setTitle(getResources().getString(R.string.text_choose));
        actionSheet.setCancelable(false);
        actionSheet.addSheetItem(getResources().getString(R.string.text_album), ActionSheet.SheetItemColor.Blue,
                new ActionSheet.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        PhotoUtils.selectPictureFromAlbum(MiscActivity.this);
                    }
                });
        actionSheet.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 is a cancel, so cancels and missing data return before the request
        // code is checked.
        if (resultCode == 0) {
            return;
        } else if (data == null){
            return;
        }
        switch (requestCode) {
            // album picker result
            case 30:
                // Request code 30 is the album result. The chosen image is resolved to a file,
                // compressed to a new path, and uploaded for the logged-in user.
                Uri uri = data.getData();
                File file = PhotoUtils.getFileByUri(this, uri);
                String path = file.getPath();
                String filePath = PhotoUtils.compressBitmap(path);
                uploadPhoto(filePath, UserInfo.shared().user.userId);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    public void uploadPhoto(String filePath, String uid) {
        UploadTask uploadTask = new UploadTask();
        // The unique ID 22 is checked again in jsonCallback, so only this upload's reply updates
        // the splash setting.
        uploadTask.setUniqueID(22);
        uploadTask.setFilename(filePath);
        uploadTask.setParam("id", uid);
        uploadTask.setParam("a", "bases");
        uploadTask.setParam("b", "avatar");
        uploadTask.setParam("from", "app");
        uploadTask.setParam("slot", "1");
        // The task manager is initialized before the task is queued, and the reply arrives in
        // jsonCallback.onDataLoaded.
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(uploadTask, new jsonCallback());
    }
    public class jsonCallback implements ExecuteTaskManager.GetExcuteTaskCallback {
        @Override
        public void onDataLoaded(ExecuteTask task) {
            if (task == null) {
                return;
            }
            // A negative status or a missing result is reported as a network error before the JSON
            // is read.
            if (task.getStatus() < 0 || task.getResult() == null) {
                makeToast(getResources().getString(R.string.text_http_error));
                return;
            }
            JSONObject json = (JSONObject) task.getResult();
            try {
                // Only a "c" value of "1000" counts as success. Any other value shows the server's
                // "m" text.
                if (!json.getString("c").equals("1000")) {
                    makeToast(json.getString("m"));
                    return;
                }
                if (task.getUniqueID() == 22) {
                    String img = json.getString("img");
                    // The uploaded image reference from the reply is saved as the "splash"
                    // setting.
                    UserInfo.shared().setConfs("splash", img, "", "1");
                    makeToast(getResources().getString(R.string.text_action_success));
                }
            } catch (Exception e) {
                makeToast(getResources().getString(R.string.text_http_error));
            }
        }
    }
    private void dialogCache() {
        String[] str = new String[]{
                getResources().getString(R.string.text_data_cache),
                getResources().getString(R.string.text_temp_cache)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setItems(str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 deletes the data folder and item 1 deletes the temp folder, both under
                // FGOwiki in the app directory.
                String path1 = Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + "data" + File.separator;
                String path2 = Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + "temp" + File.separator;
                switch (which){
                    case 0:
                        FileSizeUtils.deleteFile(path1);
                    break;
                    case 1:
                        FileSizeUtils.deleteFile(path2);
                    break;
                }
                // The size text is recomputed after deletion, and the toast is shown for either
                // choice.
                fileSize();
                makeToast(getResources().getString(R.string.text_cache_cleaned));
            }
        });
        builder.create().show();
    }
    /**
     * Fills the cache_size text with the data folder size and then the temp folder size, in the
     * order the format template expects.
     */
    public void fileSize() {
        String path1 = Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + "data" + File.separator;
        String path2 = Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + "temp" + File.separator;
        String autoFileSizeString1 = FileSizeUtils.getAutoFileOrFilesSize(path1);
        String autoFileSizeString2 = FileSizeUtils.getAutoFileOrFilesSize(path2);
        TextView textView = (TextView) this.findViewById(R.id.cache_size);
        String template = getResources().getString(R.string.text_cache_size);
        textView.setText(String.format(template, autoFileSizeString1, autoFileSizeString2));
    }
    @Override
    public void finish() {
        super.finish();
    }
    /**
     * Starts the settings screen from any Context.
     */
    public static void openActivity(Context context) {
        Intent intent = new Intent(context, MiscActivity.class);
        context.startActivity(intent);
    }
}
