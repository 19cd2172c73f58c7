/*
 * Shows a day or night screen chosen by the "mode" extra, then closes itself after a fixed delay,
 * using slide animations in and out.
 */
package com.cyririo.fgo.fgowiki.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cyririo.fgo.fgowiki.R;

public class ModeActivity extends BaseActivity {
	private Handler mHandler;

	public ModeActivity() {
		// The Handler is created when the activity object is built, and its delayed task runs on
		// that thread's looper.
		mHandler = new Handler();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "0" selects the day layout; any other value selects the night layout.
        if (getIntent().getStringExtra("mode").equals("0"))
            setContentView(R.layout.activity_mode_day);
		else
			setContentView(R.layout.activity_mode_night);

        overridePendingTransition(R.anim.slide_in, R.anim.hold);
        setStatusBarColor();
        // Closes the screen 1500 ms after it opens, without any input from the user.
        mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1500);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out);
    }

    public static void openActivity(Context packageContext, String mode) {
        Intent intent = new Intent(packageContext, ModeActivity.class);
        intent.putExtra("mode", mode);
        packageContext.startActivity(intent);
    }
}
