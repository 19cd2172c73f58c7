/*
 * Returns the package name with ".provider" appended, as a provider name.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;

public class ProviderUtils {

    public static String getFileProviderName(Context context){
        return context.getPackageName() + ".provider";
    }
}
