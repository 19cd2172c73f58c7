/*
 * Shows the launch screen and records screen metrics and the storage root into Constants. It
 * restores the saved session and splash image, then starts the user-info and advertisement loads
 * and the runtime permission request. The UserInfo listener and the permission callbacks both
 * report into finished(), which opens MainActivity only on its second call. The splash therefore
 * stays until both the network load and the permission step have reported. Values from the server
 * (session, splash URL) are written to this activity's private preferences for the next launch to
 * reuse.
 */
package com.cyririo.fgo.fgowiki;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class SplashActivity extends Activity implements PermissionInterface{

    private SharedPreferences sharePref;
    private SharedPreferences.Editor editor;
    private PermissionHelper mPermissionHelper;
    /**
     * Gate for finished(): it stays false until the first completion report arrives, and the
     * second report then launches MainActivity.
     */
    private boolean finished = false;
    /**
     * Kept so that dialogExit() builds at most one exit dialog, even when several failures arrive.
     */
    private AlertDialog dialogExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This must run before setContentView below, or the framework rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Constants.density = getResources().getDisplayMetrics().density;
        Constants.scaleDensity = getResources().getDisplayMetrics().scaledDensity;
        Constants.screenWidth = getResources().getDisplayMetrics().widthPixels;
        Constants.screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Below API 29, files live under the shared external storage root; from 29 on, they live
        // under the app's own documents directory.
        if(Build.VERSION.SDK_INT<29){
            Constants.DIR_APP = Environment.getExternalStorageDirectory().getPath();
        }else{
            Constants.DIR_APP = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
        }
        setContentView(R.layout.splash_screen);
        // Order matters: init() creates the preferences editor that start()'s callbacks write
        // with. It also sets Constants.firstTime, which requestNotification() reads.
        init();
        start();
        requestPermissoins();
        requestNotification();
    }

    public void init() {
        sharePref = getPreferences(MODE_PRIVATE);
        editor = sharePref.edit();
        String u = sharePref.getString("u", "");
        HttpClient.shared().setU(u);
        HttpClient.shared().setIP("");
        // An empty saved session marks a first run.
        if(u.isEmpty()){
            Constants.firstTime = true;
        }
        String splashUrl = sharePref.getString("splash", "");
        UrlImageView imageView = (UrlImageView) findViewById(R.id.splash_image);
        // A splash URL saved by an earlier run is shown; otherwise the bundled image is used.
        if(!splashUrl.isEmpty()){
            imageView.setTag(splashUrl);
            imageView.setImageURL(splashUrl,"cover");
        }else{
            imageView.setImageResource(R.drawable.splash_screen);
        }
    }

    public void start() {
        UserInfo.shared().setOnFinishListener(new UserInfo.OnFinishListener() {
            @Override
            public void onSuccess(int type) {
                // A type-2 result with a session stores it under "u". A type-49 result with a
                // "splash" config stores its value. Both are saved for init() on the next launch.
                if (type == 2 && UserInfo.shared().session!=null) {
                    editor.putString("u", UserInfo.shared().session);
                    editor.apply();
                    LogUtils.i("u set...");
                }
                if (type == 49 && UserInfo.shared().getConfs("splash","")!=null) {
                    editor.putString("splash", UserInfo.shared().getConfs("splash","").value);
                    editor.apply();
                }
            }

            @Override
            public void onFailed(int code, String string, String msg) {
                // An error string of "6" shows the blocking exit dialog and skips finished(), so
                // startup never moves on. Code 0 shows the generic network-error text, and any
                // other failure shows the server message; both of these still count as a
                // completion report.
                if(string.equals("6")){
                    dialogExit(msg);
                }else if(code == 0){
                    makeToast(getResources().getString(R.string.text_http_error));
                    finished();
                }else{
                    makeToast(msg);
                    finished();
                }
            }

            @Override
            public void onFinished() {
                finished();
            }
        });
        UserInfo.shared().init();
        Advertisement.shared().init();
    }

    /**
     * Two-step gate: the first call only sets the flag, and the second opens MainActivity with
     * CLEAR_TOP and closes the splash. Calls come from the UserInfo listener and the permission
     * callbacks, so these together decide when the move happens.
     */
    public void finished() {
        if(finished){
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this,MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }else{
            finished = true;
        }
    }

    private void dialogExit(String error) {
        if (dialogExit != null)return;
        dialogExit = new AlertDialog.Builder(SplashActivity.this).create();
        // show() comes first so the custom layout set next replaces the dialog's default content.
        // The transparent background leaves only that layout drawn.
        dialogExit.show();
        Window window = dialogExit.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Clearing ALT_FOCUSABLE_IM lets the dialog window take soft-keyboard focus.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView text = (TextView) window.findViewById(R.id.confirm_info);
        TextView cancel = (TextView) window.findViewById(R.id.dialog_cancel);
        TextView ok = (TextView) window.findViewById(R.id.dialog_ok);
        text.setText(error);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss the dialog and end the whole process, so there is no way
                // back to the splash.
                dialogExit.dismiss();
                System.exit(0);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogExit.dismiss();
                System.exit(0);
            }
        });
    }

    private void makeToast(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    public void requestNotification(){
        // Runs only on API 26 and above, where posting needs a channel, and only on a first run.
        // The channel is created before the notification with id 1 is posted.
        if(Build.VERSION.SDK_INT>=26 && Constants.firstTime){
            String channelId = getResources().getString(R.string.channel_id_1);
            String channelName = getResources().getString(R.string.channel_name_1);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            NotificationCompat.Builder notify = new NotificationCompat.Builder(this,channelId);
            notify.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("通知标题")
                    .setContentText("通知内容").setAutoCancel(true);
            manager.notify(1,notify.build());
        }
    }

    /********************************************* Permission start.... **************************************************/

    public void requestPermissoins(){
        mPermissionHelper = new PermissionHelper(this,this);
        mPermissionHelper.requestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A true result from the helper counts as one completion report for finished(); otherwise
        // the default handler runs.
        if (mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults)) {
            finished();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public String[] getPermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    }

    @Override
    public void requestPermissionsSuccess() {
        finished();
    }

    @Override
    public void requestPermissionsFail() {
        // A denial still lets startup continue, but it turns off camera and recording through
        // Constants.
        Constants.enableCamera = false;
        Constants.enableRecord = false;
        finished();
    }

    @Override
    public int getPermissionsRequestCode() {
        return 10000;
    }

    /******************************************** Permission end.... **************************************************/

}
