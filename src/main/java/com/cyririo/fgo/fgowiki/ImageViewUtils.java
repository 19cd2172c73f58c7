/*
 * Resizes an ImageView so its box keeps the drawable's intrinsic aspect ratio, given one side in
 * dp or taken from the view's current size, and converts between dp and px with the display
 * density. Each resize method computes the other side from the ratio, converts both sides to px
 * with dp2px and writes them into the view's layout params, so the view's parent must use the
 * matching LayoutParams type or the cast fails.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ImageViewUtils {
    public static void matchWidth(Context context,ImageView view,int matchWidth) {
        ImageView ivLogo = view;
        // A zero target means using the view's current height, which is in px and so is turned
        // into dp first; before layout that height is still 0.
        if(matchWidth==0){
            matchWidth = px2dp(context,ivLogo.getHeight());
        }
        Drawable drawable = ivLogo.getDrawable();
        int logoWidth = drawable.getIntrinsicWidth();
        int logoHeight = drawable.getIntrinsicHeight();
        float percent = (float) logoWidth / logoHeight;
        float autoWidth = matchWidth * percent;
        LinearLayout.LayoutParams para;
        para = (LinearLayout.LayoutParams) ivLogo.getLayoutParams();
        para.height = dp2px(context,(int) matchWidth);
        para.width = dp2px(context,(int) autoWidth);
        ivLogo.setLayoutParams(para);
    }
    public static void matchHeightR(Context context,ImageView view,int matchHeight) {
        // Unlike matchHeight, the argument here is in px and is always converted to dp before the
        // ratio is applied.
        matchHeight = px2dp(context,matchHeight);
        ImageView ivLogo = view;
        Drawable drawable = ivLogo.getDrawable();
        int logoWidth = drawable.getIntrinsicWidth();
        int logoHeight = drawable.getIntrinsicHeight();
        float percent = (float) logoHeight / logoWidth;
        float autoHeight = matchHeight * percent;
        RelativeLayout.LayoutParams para;
        para = (RelativeLayout.LayoutParams) ivLogo.getLayoutParams();
        para.height = dp2px(context,(int) autoHeight);
        para.width = dp2px(context,(int) matchHeight);
        ivLogo.setLayoutParams(para);
    }


    public static void matchHeight(Context context,ImageView view,int matchHeight) {
        ImageView ivLogo = view;
        if(matchHeight==0){
            matchHeight = px2dp(context,ivLogo.getWidth());
        }
        Drawable drawable = ivLogo.getDrawable();
        int logoWidth = drawable.getIntrinsicWidth();
        int logoHeight = drawable.getIntrinsicHeight();
        float percent = (float) logoHeight / logoWidth;
        // Example: a 200x100 drawable with matchHeight 150 dp gives a ratio of 0.5 and a height of
        // 75 dp; at density 2 the params become 300 by 150 px.
        float autoHeight = matchHeight * percent;
        LinearLayout.LayoutParams para;
        para = (LinearLayout.LayoutParams) ivLogo.getLayoutParams();
        para.height = dp2px(context,(int) autoHeight);
        para.width = dp2px(context,(int) matchHeight);
        ivLogo.setLayoutParams(para);
    }
    public static int dp2px(Context context, int dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero, so 3 dp at density 1.5 gives 4 px rather than 5.
        return (int) (dpValue * density);
    }
    public static int px2dp(Context context, int pxValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / density);
    }
}
