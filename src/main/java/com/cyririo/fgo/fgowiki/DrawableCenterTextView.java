/*
 * Draws a TextView's text and its left or right compound drawable as one centred group. Before the
 * normal drawing, it measures the text, padding and drawable width, then shifts the canvas by half
 * of the space left over.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class DrawableCenterTextView extends AppCompatTextView {
    public DrawableCenterTextView(Context context) {
        this(context, null);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawableLeft = drawables[0];
            Drawable drawableRight = drawables[2];
            // When both drawables are set, only the left one's width is counted.
            if (drawableLeft != null || drawableRight != null) {
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                int drawableWidth = 0;
                if (drawableLeft != null) {
                    drawableWidth = drawableLeft.getIntrinsicWidth();
                    textWidth = textWidth + drawablePadding + drawableWidth;
                } else {
                    drawableWidth = drawableRight.getIntrinsicWidth();
                    textWidth = textWidth + drawablePadding + drawableWidth;
                    // For a right drawable, the right padding is set to the leftover width, so the
                    // drawable is placed right after the text instead of at the far edge.
                    setPadding(0, 0, (int) (getWidth() - textWidth), 0);
                }
                // With a width of 300 and a group width of 100, the canvas shifts by (300 - 100) /
                // 2 = 100.
                canvas.translate((getWidth() - textWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }
}
