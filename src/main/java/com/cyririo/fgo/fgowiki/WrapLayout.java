/*
 * Flows the visible children left to right into rows, wrapping whenever the next child would pass
 * the padded width, with a 6 dp gap between neighbours and between rows. onMeasure measures the
 * children, then runs arrange without layout to get the rows' height, adds vertical padding and
 * resolves that against the height spec. onLayout runs the same arrange pass with layout on, so
 * both passes break rows at the same places.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, starting a new row when the next child does not fit.
 */
public class WrapLayout extends ViewGroup {
    /**
     * Gap in pixels, truncated from dp: 6 dp becomes 18 px at density 3.
     */
    private final int spacing;

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    public WrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) (6 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // The width always comes from the spec size, whatever the mode, and the height passes
        // through resolveSize.
        int height = arrange(MeasureSpec.getSize(widthMeasureSpec), false) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        arrange(r - l, true);
    }

    /**
     * Places the children in rows within the given width, laying them out when layout is set,
     * and gives the rows' height.
     */
    private int arrange(int totalWidth, boolean layout) {
        int width = totalWidth - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take neither space nor spacing.
            if (child.getVisibility() == GONE) continue;
            // Requiring x > 0 puts a child wider than the row on a row of its own instead of
            // leaving an empty row before it.
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                // The next row starts below the tallest child of the finished row plus the gap.
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(getPaddingLeft() + x, getPaddingTop() + y,
                        getPaddingLeft() + x + child.getMeasuredWidth(), getPaddingTop() + y + child.getMeasuredHeight());
            }
            // x carries the trailing gap. With width 100, spacing 6 and children 50 wide, the
            // second child would end at 56 + 50 = 106 > 100, so it wraps.
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // No gap is added after the last row, and with no visible children the height is 0.
        return y + rowHeight;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
}
