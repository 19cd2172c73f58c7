/*
 * Wobbles a view by rotating it about its centre through one sine cycle of up to 15 degrees each
 * way, sharing one instance through getRotateAnim.
 */
package com.cyririo.fgo.fgowiki;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CustomAnimation extends Animation{
    private static CustomAnimation rotateAnim;
    private int mWidth;
    private int mHeight;

    public static CustomAnimation getRotateAnim() {
        if (rotateAnim == null) {
            rotateAnim = new CustomAnimation();
        }
        return rotateAnim;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        mWidth = width;
        mHeight = height;
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final Matrix matrix = t.getMatrix();
        // At interpolatedTime 0.25 the angle is 15, at 0.75 it is -15, and at 0 and 1 it is 0, so
        // the view ends where it began.
        matrix.setRotate((float) (15f * Math.sin(2 * Math.PI * interpolatedTime)), mWidth / 2, mHeight / 2);
        super.applyTransformation(interpolatedTime, t);
    }
}
