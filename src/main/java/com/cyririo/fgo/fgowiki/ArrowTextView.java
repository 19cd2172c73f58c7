package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Paints a filled rounded rectangle behind its text, with a triangular arrow in the side padding,
 * and then draws the normal text over it. Size, color and side come from styled attributes read in
 * ini(), and the setters change them and redraw. onDraw replaces any zero size with defaults of 5
 * dp radius, 10 dp arrow width and 50 dp arrow height. Type 2 puts the arrow on the right, and any
 * other type puts it on the left.
 */
public class ArrowTextView extends android.support.v7.widget.AppCompatTextView {

    private float radius;
    private float arrowWidth;
    private float arrowInHeight;
    private int color;
    private int type;

    public ArrowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ini(context, attrs);
    }

    private void ini(Context context, AttributeSet attrs) {
        // Attributes are read by their position in the styleable array: 0 color, 1 arrow height, 2
        // radius, 3 type (default 1), 4 arrow width.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArrowTextView);
        radius = a.getDimension(2, 0);
        arrowWidth = a.getDimension(4, 0);
        arrowInHeight=a.getDimension(1, 0);
        color = a.getColor(0, 0xffff0000);
        type = (a.hasValue(3)) ? a.getInt(3, 1) : 1;
    }

    public ArrowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ini(context, attrs);
    }

    /**
     * Skips ini(), so every field stays zero: onDraw's defaults apply, and type 0 takes the
     * left-arrow branch.
     */
    public ArrowTextView(Context context) {
        super(context);
    }

    /**
     * Set the width of ArrowView.
     */
    public void setArrowWidth(float arrowWidth) {
        this.arrowWidth = arrowWidth;
        invalidate();
    }

    /**
     * Set the height of the arrow in ArrowView.
     */
    public void setArrowInHeight(float height){
        this.arrowInHeight=height;
        invalidate();
    }

    /*
     *
     * Set ArrowView rounded corner radius
     */
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    /**
     * Set the ArrowView background color
     */
    public void setBgColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        // A color of 0 is replaced by the fallback, so a fully transparent background cannot be
        // set this way.
        paint.setColor(color == 0 ? 0xffff0000 : color);
        paint.setAntiAlias(true);
        // Defaults are written back into the fields, so they persist, and a later setter call with
        // zero is replaced again on the next draw.
        if (radius == 0) {
            radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        }
        if (arrowWidth == 0) {
            arrowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        }

        // Left case, for example paddingLeft 30 and arrowWidth 10: the rectangle starts at x=20,
        // and the arrow runs from its tip at x=0 to a 10-wide base at x=20.
        int left = (int) (getPaddingLeft() - arrowWidth);
        int right = (int) (getWidth() - getPaddingRight() + arrowWidth);
        int w = getHeight();
        if (type == 2) {
            RectF r = new RectF(0 , 0, getWidth() - getPaddingRight() + arrowWidth, w);
            canvas.drawRoundRect(r, radius, radius, paint);
        } else {
            RectF r = new RectF(left, 0, getWidth(), w);
            canvas.drawRoundRect(r, radius, radius, paint);
        }

        if(arrowInHeight==0) {
            arrowInHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        }
        float heightAuto=(float)w;
        // The arrow is centered at half of min(view height, arrowInHeight); for a 200 px view with
        // a 150 px cap, the tip sits at y=75.
        int height = (int)(heightAuto > arrowInHeight ? arrowInHeight: heightAuto);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        if (type == 2) {
            path.moveTo(getWidth(), (height) / 2);
            path.lineTo(right, (height)/2 - arrowWidth / 2);
            path.lineTo(right, (height)/2 + arrowWidth / 2);
            path.lineTo(getWidth(),(height) / 2);
        } else {
            path.moveTo(0, (height) / 2);
            path.lineTo(left, (height)/2 - arrowWidth / 2);
            path.lineTo(left, (height)/2 + arrowWidth / 2);
            path.lineTo(0 ,(height) / 2);
        }
        path.close();
        canvas.drawPath(path, paint);
        // Called last so the text is painted on top of the background and arrow.
        super.onDraw(canvas);
    }
}
