/*
 * Blends two ARGB colours by a fraction, channel by channel, for gradient steps.
 */
package com.cyririo.fgo.fgowiki;

import android.graphics.Color;

public class ColorUtils {

    /**
     * 根据渐变百分比求出渐变色值
     *
     * @param color1   渐变起始色
     * @param color2   渐变结束色
     * @param fraction 渐变百分比
     * @return 当前渐变百分比下的颜色值
     */
    public static int computeGradientColor(int color1, int color2, float fraction) {
        // Clamping the fraction to the range 0 to 1 keeps each channel between its two end values.
        if (fraction < 0) fraction = 0;
        if (fraction > 1) fraction = 1;

        // Each channel is interpolated and then rounded. For red going from 0 to 255 at 0.5, the
        // value is 127.5, which Math.round turns into 128.
        int resultAlpha = Math.round(Color.alpha(color1) + (Color.alpha(color2) - Color.alpha(color1)) * fraction);
        int resultRed = Math.round(Color.red(color1) + (Color.red(color2) - Color.red(color1)) * fraction);
        int resultGreen = Math.round(Color.green(color1) + (Color.green(color2) - Color.green(color1)) * fraction);
        int resultBlue = Math.round(Color.blue(color1) + (Color.blue(color2) - Color.blue(color1)) * fraction);

        return Color.argb(resultAlpha, resultRed, resultGreen, resultBlue);
    }

}
