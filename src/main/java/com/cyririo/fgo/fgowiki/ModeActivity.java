/*
 * Shows the day or night transition screen chosen by the "mode" extra, slides it in, and closes it
 * on its own after 1.5 seconds with a slide-out.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class ModeActivity extends BaseActivity {
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A "0" value selects the day layout, and any other value selects night. The extra must be
        // present, and openActivity always supplies it.
        if (this.getIntent().getStringExtra("mode").equals("0")) {
            setContentView(R.layout.activity_mode_day);
        } else {
            setContentView(R.layout.activity_mode_night);
        }
        overridePendingTransition(R.anim.slide_in, R.anim.hold);
        setStatusBarColor();
        // The screen closes itself 1500 ms after creation.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ModeActivity.this.finish();
            }
        }, 1500);
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out);
    }
    public static void openActivity(Context context, String mode) {
        Intent intent = new Intent(context, ModeActivity.class);
        intent.putExtra("mode", mode);
        context.startActivity(intent);
    }
}
