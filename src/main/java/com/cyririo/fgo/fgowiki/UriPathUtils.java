package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Gives the Uri other apps may write a file path through: the app's FileProvider from Android 7.
 */
public class UriPathUtils {
    public static Uri getUri(Context context, String path) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, ProviderUtils.getFileProviderName(context), file);
        }
        return Uri.fromFile(file);
    }
}
