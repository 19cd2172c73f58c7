/*
 * Renders picker rows as horizontally centred text, enlarging and darkening the row at relative
 * position zero.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A ScrollPickerView of text lines; the selected line is drawn larger and darker.
 */
public class StringScrollPicker extends ScrollPickerView<String> {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StringScrollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void drawItem(Canvas canvas, String item, int relative, float top, float itemHeight) {
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize((relative == 0 ? 18 : 14) * density);
        paint.setColor(relative == 0 ? Color.BLACK : Color.GRAY);
        // Subtracting half of ascent plus descent centres the glyph box on the slot's middle: a 60
        // px slot at top 0 with ascent -40 and descent 10 gives 30 + 15 = 45.
        float baseline = top + itemHeight / 2 - (paint.ascent() + paint.descent()) / 2;
        canvas.drawText(item, getWidth() / 2f, baseline, paint);
    }
}
