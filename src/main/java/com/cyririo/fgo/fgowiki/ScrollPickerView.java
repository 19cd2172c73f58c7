/*
 * Keeps a selected index and a pixel offset for the drag in progress, and draws each item in its
 * slot relative to the centre slot, shifted by that offset. Dragging moves the offset and steps
 * the selection whenever the offset passes half an item. Releasing snaps the offset back to zero
 * and reports the selection. Subclasses only draw; positions and selection come from this class.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of items scrolled up and down by touch; the item in the centre slot is the selected one.
 * Subclasses draw the items.
 */
public abstract class ScrollPickerView<T> extends View {
    private List<T> data = new ArrayList<>();
    private int visibleItemCount = 3;
    /**
     * Slot index, counted from the top, where the selected item is drawn; with 3 visible items, 1
     * is the middle.
     */
    private int centerPosition = 1;
    private int selected = 0;
    private float offset = 0, lastY;
    private OnSelectedListener listener;

    public interface OnSelectedListener {
        void onSelected(ScrollPickerView scrollPickerView, int position);
    }

    public ScrollPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws the item at position in the slot starting at top, relative slots from the centre.
     */
    protected abstract void drawItem(Canvas canvas, T item, int relative, float top, float itemHeight);

    public void setData(List<T> data) {
        this.data = data;
        // Clamps the selection into the new list; an empty list gives 0.
        selected = Math.min(selected, Math.max(0, data.size() - 1));
        invalidate();
    }

    public int getSelectedPosition() {
        return selected;
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = count;
        invalidate();
    }

    public void setCenterPosition(int position) {
        centerPosition = position;
        invalidate();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    protected float itemHeight() {
        return (float) getHeight() / visibleItemCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight();
        for (int i = 0; i < data.size(); i++) {
            int relative = i - selected;
            // With height 300 and 3 visible items, h is 100. Centre 1 and selected 2 put item 2 at
            // top 100, item 1 at 0, and item 4 at 300, which the next check skips.
            float top = (centerPosition + relative) * h + offset;
            // Items partly above the top edge are still drawn; an item starting at or below the
            // bottom edge is not.
            if (top > -h && top < getHeight()) {
                drawItem(canvas, data.get(i), relative, top, h);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                float h = itemHeight();
                // Shifting offset by one h as the selection steps keeps the drawing continuous:
                // with h 100, offset 60 and selected 3 become offset -40 and selected 2, and old
                // item 3 stays at the same top.
                while (offset > h / 2 && selected > 0) {
                    selected--;
                    offset -= h;
                }
                // At either end of the list these loops stop, so offset can keep growing there
                // until release.
                while (offset < -h / 2 && selected < data.size() - 1) {
                    selected++;
                    offset += h;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the partial drag is dropped and the list snaps onto the selected
                // item.
                offset = 0;
                invalidate();
                if (listener != null) {
                    listener.onSelected(this, selected);
                }
                break;
        }
        // Every event is consumed, so the view receives the whole gesture.
        return true;
    }
}
