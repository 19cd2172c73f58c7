package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView inside a ScrollView: it scrolls itself only once its top has reached the given
 * height on screen, and leaves earlier drags to the ScrollView.
 */
public class CustomListView extends ListView {
    private int scrollTop;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollTop(int scrollTop) {
        this.scrollTop = scrollTop;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        getParent().requestDisallowInterceptTouchEvent(location[1] <= scrollTop);
        return super.dispatchTouchEvent(ev);
    }
}
