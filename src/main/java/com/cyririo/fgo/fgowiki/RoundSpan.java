/*
 * Draws its text span as a rounded badge: the text at a fixed sp size inside a rounded rectangle
 * filled with bgColor, with 3sp padding on each side. getSize reserves the same width that draw
 * fills, and draw restores the shared paint's color afterwards.
 */
package com.cyririo.fgo.fgowiki;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

public class RoundSpan extends ReplacementSpan {

    private int bgColor;
    private int textColor;

    private int fontSizeSp;

    public RoundSpan(int bgColor, int textColor, int fontSize) {
        super();
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.fontSizeSp = fontSize;

    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        CharSequence mText = text.subSequence(start, end);
        // The width is the text measured at fontSizeSp plus 6sp for the two side paddings.
        return (int) (getCustomTextPaint(paint).measureText(mText.toString()) + sp2px(6));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        int oldColor = paint.getColor();
        paint.setColor(bgColor);
        Paint mTextPaint = getCustomTextPaint(paint);
        Paint.FontMetricsInt fmi = mTextPaint.getFontMetricsInt();
        float rectWidth = x + (int) mTextPaint.measureText(text, start, end)
                + sp2px(6);
        // The rectangle runs from 3sp above the font's ascent to 3sp below the baseline y.
        RectF rect = new RectF(x, y + fmi.ascent - sp2px(3), rectWidth, y + sp2px(3));
        canvas.drawRoundRect(rect, dp2px(5), dp2px(5), paint);

        mTextPaint.setColor(textColor);
        canvas.drawText(text.subSequence(start, end).toString(), x + sp2px(3),
                y + (-(y + fmi.descent + y + fmi.ascent) / 2 + (bottom + top) / 2) + sp2px(1), mTextPaint);

        // Restores the caller's paint color so that text drawn after the span does not use
        // bgColor.
        paint.setColor(oldColor);
    }

    private TextPaint getCustomTextPaint(Paint srcPaint) {
        TextPaint textPaint = new TextPaint(srcPaint);
        textPaint.setTextSize(sp2px(fontSizeSp));
        return textPaint;
    }

    private int sp2px(int sp) {
        // sp values are rounded to the nearest pixel, while dp2px truncates.
        return (int) (sp * Constants.scaleDensity + 0.5f);
    }

    private int dp2px(int dp) {
        return (int) (dp * Constants.density);
    }


}
