package com.cyririo.fgo.fgowiki;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * The ClickableMovementMethod class allows you to receive a callback on touch
 * or click events of ClickableSpan or ClickableImageSpan within a Spannable.
 * This must be set to the TextView as a movementmethod.
 */
public class ClickableMovementMethod extends LinkMovementMethod {

    /**
     * One shared instance, created on first call. It keeps no per-view state, so it can serve any
     * number of TextViews.
     */
    private static ClickableMovementMethod sInstance;

    public static ClickableMovementMethod getInstance() {
        if (sInstance == null) sInstance = new ClickableMovementMethod();
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        // Only DOWN and UP are handled here. Every other action, including MOVE, is passed on to
        // LinkMovementMethod; a cancelled press also clears the highlight.
        if (action == MotionEvent.ACTION_CANCEL) {
            Selection.removeSelection(buffer);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point into layout coordinates. For example, y=120 with top
            // padding 20 and scroll 300 gives layout y=400.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            // A touch right of a line's end maps to the nearest offset on that line, so a span
            // that ends the line can still be hit.
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] linkspans = buffer.getSpans(off, off, ClickableSpan.class);
            ClickableImageSpan[] imgspans = buffer.getSpans(off, off, ClickableImageSpan.class);

            // Text links win over image spans at the same offset, and only the first span of each
            // kind is used.
            if (linkspans.length != 0) {
                // The click fires on UP; DOWN only highlights the span's range through the
                // selection.
                if (action == MotionEvent.ACTION_UP) {
                    linkspans[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(linkspans[0]), buffer.getSpanEnd(linkspans[0]));
                }
                return true;
            } else if (imgspans.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    imgspans[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(imgspans[0]), buffer.getSpanEnd(imgspans[0]));
                }
                return true;
            } else {
                // A touch on plain text clears the highlight and passes the event on to
                // LinkMovementMethod.
                Selection.removeSelection(buffer);
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

}
