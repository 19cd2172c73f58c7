package com.cyririo.fgo.fgowiki;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;

/**
 * A dialog without a title that covers the given fractions of the screen's width and height.
 */
public class CustomDialog extends Dialog {
    private final float widthRatio, heightRatio;

    public CustomDialog(Context context, float widthRatio, float heightRatio) {
        super(context);
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        getWindow().setLayout((int) (dm.widthPixels * widthRatio), (int) (dm.heightPixels * heightRatio));
    }
}
