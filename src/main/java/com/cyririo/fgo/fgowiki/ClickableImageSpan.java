/*
 * An abstract ImageSpan whose click behaviour a subclass supplies. ClickableMovementMethod finds
 * it at the touched text offset, highlights it on press and calls onClick on release. Each
 * constructor only forwards its arguments to the matching ImageSpan constructor, so the image can
 * come from a Drawable, a Uri, a Bitmap or a resource ID.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;
import android.view.View;

/**
 * The ClickableImageSpan class allows you to set a behaviour for tap and click
 * events on images within a Spannable. Implement ClickableImageSpan like you
 * would a ClickableSpan. Requires use of ClickableMovementMethod.
 */
public abstract class ClickableImageSpan extends ImageSpan {

    public ClickableImageSpan(Drawable d, String source, int verticalAlignment) {
        super(d, source, verticalAlignment);
    }

    public ClickableImageSpan(Drawable d, int verticalAlignment) {
        super(d, verticalAlignment);
    }

    public ClickableImageSpan(Drawable b) {
        super(b);
    }

    public ClickableImageSpan(Drawable d, String source) {
        super(d, source);
    }

    public ClickableImageSpan(Context context, Uri uri, int verticalAlignment) {
        super(context, uri, verticalAlignment);
    }

    public ClickableImageSpan(Context context, Uri uri) {
        super(context, uri);
    }

    public ClickableImageSpan(Context context, Bitmap b, int verticalAlignment) {
        super(context, b, verticalAlignment);
    }

    public ClickableImageSpan(Context context, Bitmap b) {
        super(context, b);
    }

    public ClickableImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    public ClickableImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    /**
     * Passes ImageSpan's source value through unchanged, for example the string given to the
     * constructors that take a Drawable and a source.
     */
    @Override
    public String getSource() {
        return super.getSource();
    }

    /**
     * ClickableMovementMethod calls this on ACTION_UP over the span, but only when no
     * ClickableSpan covers the same offset, because link spans are checked first.
     */
    public abstract void onClick(View widget);

}
