/*
 * Shows a cover image in a WebView and swaps in an animated GIF page after a double tap. setCover
 * stores both URLs and installs a progress callback. It then shows the cover as a cached bitmap
 * background or, failing that, as an HTML page. setGif loads an HTML page wrapping the GIF URL.
 * The progress callback sets the loading and finished flags and the percent value, and onDraw
 * reads them to paint a download icon with a percentage, a play icon, or nothing once finished.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class GifWebView extends WebView {

    /**
     * True from setGif until the page reports 100% progress.
     */
    private boolean loading = false;
    /**
     * Set once the GIF page finishes loading; after that, taps and setGif do nothing.
     */
    private boolean finished = false;
    private int percent;
    private long firstTap = 0,secondTap = 0;
    private String gifUrl,coverUrl;
    /**
     * Cleared when the cover falls back to HTML, telling setGif to retry the cached bitmap.
     */
    private boolean isDrawable = true;

    public GifWebView(Context context) {
        super(context);
    }

    public GifWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GifWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Must run before setGif, since it stores gifUrl and installs the progress callback that ends
     * loading.
     */
    public void setCover(String cover,String gif){
        gifUrl = gif;
        coverUrl = cover;
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setOverScrollMode(OVER_SCROLL_NEVER);
        this.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView webView, int i) {
                // Only a load started by setGif counts at 100%, so the cover page finishing never
                // sets finished.
                if (i == 100) {
                    if (loading) {
                        finished = true;
                        loading = false;
                        invalidate();
                    }
                } else {
                    percent = i;
                    // Redraws only at multiples of 5: a stored 37 is not drawn until a later
                    // redraw, such as the one at 40.
                    if (i % 5 == 0) {
                        invalidate();
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String s) {

            }
        });
        if (!setDrwable()){
            setCover();
        }
    }

    /**
     * Reads the cover from Storage's temp cache at screen width and sizes the view to the screen
     * width minus 20 dp, keeping the aspect ratio: on a 1080 px screen at density 3, a 600x400
     * cover gives 1020x680. Any exception, including getWidth on a null bitmap, returns false.
     */
    private boolean setDrwable(){
        try {
            String name = Storage.shared().getFileName(coverUrl);
            Bitmap bitmap = Storage.shared().readPic(name, "temp",Constants.screenWidth+"",Constants.screenWidth+"");
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int imgWidth = Constants.screenWidth-dp2px(20);
            int imgHeight = (int) ((float) height * imgWidth / width);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(imgWidth, imgHeight);
            // 10 dp margins on the left, top and right, matching the 20 dp taken off the width.
            l.setMargins((int) (10 * Constants.density), (int) (10 * Constants.density), (int) (10 * Constants.density), 0);
            this.setLayoutParams(l);
            this.setBackground(drawable);
            this.setBackgroundColor(Color.TRANSPARENT);
            return true;
        }catch (Exception ex){}
        return false;
    }

    private void setCover(){
        isDrawable = false;
        // The CSS stretches the image to full page width with height following its ratio.
        String replace = "<!DOCTYPE HTML><html><head><style>body{padding:0;margin:0;}img{width:100%;max-width:100%;height:auto;margin:0;padding:0;}</style></head><body><img src=\"" + coverUrl + "\"></body></html>";
        this.loadDataWithBaseURL("about:blank", replace, "text/html", "utf-8", null);
    }

    /**
     * Sets loading first so onDraw shows the progress overlay. If the cover came from HTML, the
     * size is fixed either through setDrwable or by pinning the current width and height. This
     * keeps the view's space while the GIF page replaces the cover.
     */
    public void setGif() {
        if (!finished) {
            loading = true;
            if (!isDrawable) {
                if (!setDrwable()) {
                    LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(getWidth(), getHeight());
                    l.setMargins((int) (10 * Constants.density), (int) (10 * Constants.density), (int) (10 * Constants.density), 0);
                    this.setLayoutParams(l);
                    this.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            invalidate();
            String replace = "<!DOCTYPE HTML><html><head><style>body{padding:0;margin:0;}img{width:100%;max-width:100%;height:auto;margin:0;padding:0;}</style></head><body><img width=\"" + getWidth() + "\" src=\"" + gifUrl + "\"></body></html>";
            this.loadDataWithBaseURL("about:blank", replace, "text/html", "utf-8", null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only a press counts as a tap, and only before the GIF has been requested.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !finished && !loading) {
            // First tap at t: secondTap becomes t + 500 and firstTap becomes t, a 500 ms gap, so
            // nothing plays. A second tap at u sets firstTap to t + 500 and secondTap to u, and
            // plays when u is within 500 ms of t + 500, e.g. t = 0, u = 300 gives 200. Later taps
            // compare against the tap before.
            if (this.secondTap == 0) {
                secondTap = System.currentTimeMillis() + 500;
            }
            if (firstTap == 0) {
                firstTap = System.currentTimeMillis();
            } else {
                firstTap = secondTap;
            }
            if (firstTap >= secondTap) {
                secondTap = System.currentTimeMillis();
            } else {
                firstTap = System.currentTimeMillis();
            }
            if (Math.abs(secondTap - firstTap) < 500) {
                setGif();
            }
        }
        // The event is always passed on to the WebView as well.
        return super.onTouchEvent(motionEvent);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The percent label's baseline sits 25 dp from the right edge and 12 dp above the bottom.
        if (loading) {
            Paint paint = new Paint();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.im_download);
            int size = dp2px(45);
            bitmap = scaleBitmap(bitmap, size, size);
            canvas.drawBitmap(bitmap, getWidth() / 2 - bitmap.getWidth() / 2, getHeight() / 2 - bitmap.getHeight() / 2, paint);
            paint.setColor(getResources().getColor(R.color.textWhite));
            paint.setTextSize(dp2px(10));
            canvas.drawText(percent + "%", getWidth() - dp2px(25), getHeight() - dp2px(12), paint);
        } else {
            // Once finished, nothing is drawn over the page.
            if (!finished) {
                Paint paint = new Paint();
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.im_play);
                int size = dp2px(45);
                bitmap = scaleBitmap(bitmap, size, size);
                canvas.drawBitmap(bitmap, getWidth() / 2 - bitmap.getWidth() / 2, getHeight() / 2 - bitmap.getHeight() / 2, paint);
            }
        }

    }

    /**
     * Stretches to exactly width x height; the source is recycled only if a new bitmap was made.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / bitmapWidth, (float) height / bitmapHeight);
        Bitmap temp = bitmap;
        bitmap = Bitmap.createBitmap(temp, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
        if (temp != bitmap && !temp.isRecycled()) {
            temp.recycle();
        }
        return bitmap;
    }


    private float px2dp(int px) {
        return px / Constants.density;
    }

    /**
     * Truncates toward zero, e.g. 10 dp at density 2.75 gives 27 px.
     */
    private int dp2px(int dp) {
        return (int) (dp * Constants.density);
    }
}
