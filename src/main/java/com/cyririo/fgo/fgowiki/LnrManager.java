/*
 * Splices a FrameLayout into the view tree where a content view used to be, then stacks the
 * content and three inflated state views inside it. A screen can then switch between content,
 * loading, empty and retry. Every show method goes through show, which makes exactly one of the
 * four visible and sets the others to GONE. The content view must already be attached to a parent
 * ViewGroup when generate is called.
 */
package com.cyririo.fgo.fgowiki;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps a content view in a frame that also holds a loading, an empty and a retry view, and shows
 * one of the four at a time.
 */
public class LnrManager {
    /**
     * Public and non-final, so the layouts used by managers created afterwards can be swapped
     * app-wide.
     */
    public static int BASE_LOADING_LAYOUT_ID = R.layout.base_loading;
    public static int BASE_RETRY_LAYOUT_ID = R.layout.base_retry;
    public static int BASE_EMPTY_LAYOUT_ID = R.layout.base_empty;

    private final View content, loading, empty, retry;

    private LnrManager(View content, LnrListener listener) {
        this.content = content;
        ViewGroup parent = (ViewGroup) content.getParent();
        FrameLayout frame = new FrameLayout(content.getContext());
        // Index and layout params are read before removeView, so the frame takes the content's
        // exact slot and size in the parent.
        int index = parent.indexOfChild(content);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        parent.removeView(content);
        parent.addView(frame, index, params);
        frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = LayoutInflater.from(content.getContext());
        // Inflating against frame without attaching gives each view FrameLayout layout params from
        // its XML before it is added.
        loading = inflater.inflate(BASE_LOADING_LAYOUT_ID, frame, false);
        empty = inflater.inflate(BASE_EMPTY_LAYOUT_ID, frame, false);
        retry = inflater.inflate(BASE_RETRY_LAYOUT_ID, frame, false);
        frame.addView(loading);
        frame.addView(empty);
        frame.addView(retry);
        if (listener != null) {
            // The listener receives the retry view once, at construction, to hook up its retry
            // action.
            listener.setRetryEvent(retry);
        }
        // Starts with the content visible and the three state views hidden.
        showContent();
    }

    public static LnrManager generate(View content, LnrListener listener) {
        return new LnrManager(content, listener);
    }

    public void showLoading() {
        show(loading);
    }

    public void showContent() {
        show(content);
    }

    public void showEmpty() {
        show(empty);
    }

    public void showRetry() {
        show(retry);
    }

    private void show(View shown) {
        for (View v : new View[]{content, loading, empty, retry}) {
            v.setVisibility(v == shown ? View.VISIBLE : View.GONE);
        }
    }
}
