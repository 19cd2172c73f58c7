/*
 * Positions a RelativeLayout sideways by a fraction of its own width, so an animator or caller can
 * slide it by setting fractionX. onSizeChanged records the width that setFractionX multiplies by.
 * Each set also updates alpha and reports the new fraction to the optional listener.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 位移 RelativeLayout
 */
public class TransRelativeLayout extends RelativeLayout {

    /**
     * Width from the latest size change. It stays 0 until the first layout, and while it is 0
     * setFractionX pins X to 0.
     */
    private int screenWidth;

    private float fractionX;

    private OnLayoutTranslateListener onLayoutTranslateListener;

    public TransRelativeLayout(Context context) {
        super(context);
    }

    public TransRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        screenWidth = w;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public float getFractionX() {
        return fractionX;
    }

    public void setFractionX(float fractionX) {
        this.fractionX = fractionX;
        // For example, width 1080 and fraction 0.5 gives X 540, and fraction -1 moves the layout a
        // full width to the left.
        setX(screenWidth > 0 ? screenWidth * fractionX : 0);
        // A fraction of exactly 1 or -1 means the layout sits fully to one side, so it is made
        // invisible there.
        if (fractionX == 1 || fractionX == -1) {
            setAlpha(0);
        } else if ((fractionX < 1 || fractionX > -1) && getAlpha() != 1) {
            setAlpha(1);
        }
        if (onLayoutTranslateListener != null) {
            onLayoutTranslateListener.onLayoutTranslate(this, fractionX);
        }
    }

    public void setOnLayoutTranslateListener(OnLayoutTranslateListener onLayoutTranslateListener) {
        this.onLayoutTranslateListener = onLayoutTranslateListener;
    }

    public interface OnLayoutTranslateListener {
        void onLayoutTranslate(TransRelativeLayout layout, float fractionX);
    }
}
