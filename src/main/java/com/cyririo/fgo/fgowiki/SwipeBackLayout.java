/*
 * Wraps an activity's content view so that a mostly horizontal drag to the right slides the
 * content, and finishes the activity if released past a third of the width. attachToActivity has
 * to run before any drag, because onTouchEvent moves the content it installs.
 * onInterceptTouchEvent records the down point and claims the gesture once it passes the touch
 * slop. onTouchEvent then translates the content and settles it on release. Drags that begin on a
 * registered pager stay with the pager under the rule in onPager.
 */
package com.cyririo.fgo.fgowiki;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts an activity's content and closes the activity when the user drags it to the right.
 * Drags that start on an added ViewPager go to the pager, unless it shows its first page and was
 * not added as always taking them.
 */
public class SwipeBackLayout extends FrameLayout {
    private Activity activity;
    private View content;
    /**
     * Maps each registered pager to whether it keeps drags even while it shows page 0; registering
     * a pager again replaces its flag.
     */
    private final Map<ViewPager, Boolean> pagers = new HashMap<>();
    private final int touchSlop;
    /**
     * Raw coordinates of the last ACTION_DOWN, shared by both touch methods so that distances are
     * measured from where the gesture began.
     */
    private float downX, downY;
    private boolean dragging;

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Moves the activity's content into this layout.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // Takes the decor's first child out, puts it inside this layout, then adds this layout to
        // the decor, so the content can be translated here.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    public void addViewPager(ViewPager pager) {
        pagers.put(pager, false);
    }

    public void addViewPager(ViewPager pager, boolean always) {
        pagers.put(pager, always);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                // Claims only a rightward move that exceeds the slop and is wider than it is tall.
                // With a slop of 16 px, dx 20 with dy 5 intercepts, while dx 20 with dy 25, or dx
                // -20, does not.
                if (dx > touchSlop && dx > Math.abs(ev.getRawY() - downY) && !onPager(downX, downY)) {
                    dragging = true;
                }
                break;
        }
        // Returning true diverts the rest of the gesture from the children to onTouchEvent; the
        // flag stays set until the gesture ends there.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Clamped at zero, so dragging back past the start point never shifts the content to the
        // left.
        float dx = Math.max(0, ev.getRawX() - downX);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On a 1080 px wide layout the activity finishes only beyond 360 px. Otherwise, or
                // when there is no activity, the content snaps back.
                if (dx > getWidth() / 3f && activity != null) {
                    activity.finish();
                } else {
                    content.setTranslationX(0);
                }
                dragging = false;
                break;
        }
        return true;
    }

    private boolean onPager(float x, float y) {
        Rect rect = new Rect();
        for (Map.Entry<ViewPager, Boolean> e : pagers.entrySet()) {
            ViewPager pager = e.getKey();
            // A pager keeps the drag when it is shown, the down point lies inside its visible
            // rectangle, and it is either flagged always or past its first page.
            if (pager.isShown() && pager.getGlobalVisibleRect(rect) && rect.contains((int) x, (int) y)
                    && (e.getValue() || pager.getCurrentItem() > 0)) {
                return true;
            }
        }
        return false;
    }
}
