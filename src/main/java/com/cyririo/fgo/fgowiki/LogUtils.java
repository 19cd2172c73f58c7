package com.cyririo.fgo.fgowiki;

import android.util.Log;

/**
 * Writes the app's debug lines to the system log.
 */
public class LogUtils {
    private static final String TAG = "fgowiki";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
