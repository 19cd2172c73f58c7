/*
 * Shows a picture through an image matrix. fit() resets the matrix to the largest centred size and
 * sets scale to 1; scale then tracks the zoom relative to that fit, between 1 and 4. A pinch feeds
 * its factor into zoomTo, a double tap toggles between fit and 2x, and a one-finger scroll moves
 * the matrix only while zoomed. onTouchEvent feeds every event to both detectors and stops the
 * parent from intercepting while zoomed, so a swiping parent lets panning through. After a
 * successful load, the stored file's width, height and size are looked up by the task's tag and
 * handed to the listener.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.Map;

/**
 * A full-screen UrlImageView that fits its picture, zooms by pinch or double tap and pans while
 * zoomed. It reports the loaded picture's width, height and file size.
 */
public class ZoomImageView extends UrlImageView {
    private static final float MAX_SCALE = 4f, DOUBLE_TAP_SCALE = 2f;
    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted picture: 1 means fitted, and zoomTo keeps the value within [1,
     * MAX_SCALE].
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnImageLoadedLinstener onImageLoadedListener;
    private OnDoubleClickLinstener onDoubleClickListener;

    public interface OnImageLoadedLinstener {
        void onLoaded(String width, String height, String size);
    }

    public interface OnDoubleClickLinstener {
        void onDoubleClick(float scale);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above fit returns to fit; at fit the picture goes to 2x about the tap
                // point. The listener then receives the new scale.
                zoomTo(scale > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                if (onDoubleClickListener != null) {
                    onDoubleClickListener.onDoubleClick(scale);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    // GestureDetector gives the previous position minus the current one, so the
                    // distances are negated to make the picture follow the finger.
                    matrix.postTranslate(-dx, -dy);
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    public void setOnImageLoadedListener(OnImageLoadedLinstener listener) {
        this.onImageLoadedListener = listener;
    }

    public void setOnDoubleClickLinstener(OnDoubleClickLinstener listener) {
        this.onDoubleClickListener = listener;
    }

    @Override
    public void onDataLoaded(ExecuteTask task) {
        super.onDataLoaded(task);
        // Reports only a non-negative status that has a result, and only when a listener is set.
        if (task != null && task.getStatus() >= 0 && task.getResult() != null && onImageLoadedListener != null) {
            Map size = Storage.shared().getFileSize(task.getTaskParam().get("tag"));
            onImageLoadedListener.onLoaded((String) size.get("width"), (String) size.get("height"), (String) size.get("size"));
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Refits on every new drawable, so a new picture never keeps the previous zoom or pan.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Centres the picture at the largest size that fits the view. */
    private void fit() {
        Drawable d = getDrawable();
        // Does nothing until there is a drawable with a positive intrinsic width and the view has
        // a width; onSizeChanged calls it again once the size is known.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    private void zoomTo(float target, float x, float y) {
        // Scales by the ratio to the current scale about the focus point: going from scale 2 to a
        // target of 3 posts a 1.5x scale. A clamped target of 1 refits instead, which also clears
        // any pan.
        target = Math.max(1f, Math.min(MAX_SCALE, target));
        if (target == 1f) {
            fit();
        } else {
            matrix.postScale(target / scale, target / scale, x, y);
            scale = target;
            setImageMatrix(matrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Re-evaluated on each event, so after zooming back to fit the parent may intercept again
        // from the next event on.
        getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        return true;
    }
}
