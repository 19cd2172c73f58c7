package com.cyririo.fgo.fgowiki;

import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Base of the app's screens: toasts, unit conversion and the coloured status bar.
 */
public class BaseActivity extends AppCompatActivity {

    public void makeToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public int dp2px(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public int sp2px(int sp) {
        return (int) (sp * getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * Colours the status bar unless the user chose the system one (Constants.statusBar false).
     */
    public void setStatusBarColor() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Constants.statusBar) return;
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPurple));
    }

    /**
     * Large and extra-large screens count as a pad.
     */
    public boolean isPad() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
