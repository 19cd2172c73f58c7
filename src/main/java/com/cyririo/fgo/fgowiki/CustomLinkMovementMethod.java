/*
 * Sends a release over a ClickableSpan on to LinkMovementMethod, and reports a release on plain
 * text to one listener. One shared instance and one listener serve every TextView that uses
 * getInstance, so the last setOnTextClickListener call wins.
 */
package com.cyririo.fgo.fgowiki;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Follows links in a text like LinkMovementMethod, and reports a tap elsewhere on the text.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {
    private static CustomLinkMovementMethod instance;
    private TextClickedListener listener;

    public interface TextClickedListener {
        void onTextClicked();
    }

    /**
     * The declared return type is MovementMethod, so callers must cast the result to set the
     * listener.
     */
    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new CustomLinkMovementMethod();
        }
        return instance;
    }

    public void setOnTextClickListener(TextClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touch coordinates are moved into the text layout's space by removing padding and
            // adding the current scroll.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
            // getOffsetForHorizontal clamps to the line's end, so a tap in the blank area right of
            // a short line would map onto its last character; the getLineRight check counts that
            // tap as plain text. The event is consumed in both cases.
            if (links.length == 0 || x > layout.getLineRight(line)) {
                if (listener != null) {
                    listener.onTextClicked();
                }
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
