/*
 * Shows either a still bitmap or a GIF that plays through once, loading both through
 * ExecuteTaskManager with this view as the callback. setImageURL and setGifUrl queue a task.
 * onDataLoaded then either decodes the downloaded GIF file into a Movie or swaps in the bitmap.
 * onDraw picks a state from the playGif and loadGif flags: animate the movie, show a download icon
 * while the GIF is fetched, or show a play icon. The load callback and the draw loop share those
 * flags and movieStart.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class GifImageView extends AppCompatImageView implements ExecuteTaskManager.GetExcuteTaskCallback {

    private Movie movie;
    /**
     * Playback position in milliseconds, advanced by a fixed 100 on each drawGif call rather than
     * read from a clock.
     */
    private long movieStart;
    private boolean playGif = false;
    /**
     * True from setGifUrl until a GIF decodes, which selects the download icon in onDraw.
     */
    private boolean loadGif = false;

    /**
     * Intrinsic width of the decoded movie, used to scale it to the view's width.
     */
    private int width;

    public GifImageView(Context context) {
        super(context);
        // Movie frames are drawn directly onto the canvas, which needs a software layer; each
        // constructor sets it.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Playing wins over loading, and the play icon is the fallback once playback ends.
        if (playGif) {
            drawGif(canvas);
        }else if(loadGif){
            Paint paint = new Paint();
            // The icon is decoded and scaled to 45 dp on every draw, then centered in the view.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.im_download);
            int size = dp2px(45);
            bitmap = scaleBitmap(bitmap, size, size);
            canvas.drawBitmap(bitmap, getWidth() / 2 - bitmap.getWidth() / 2, getHeight() / 2 - bitmap.getHeight() / 2, paint);
        }else {
            Paint paint = new Paint();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.im_play);
            int size = dp2px(45);
            bitmap = scaleBitmap(bitmap, size, size);
            canvas.drawBitmap(bitmap, getWidth() / 2 - bitmap.getWidth() / 2, getHeight() / 2 - bitmap.getHeight() / 2, paint);
        }

    }

    /**
     * Each call advances 100 ms and schedules the next draw 100 ms later; for a 1000 ms movie it
     * shows positions 100 to 900, then 1000 % 1000 = 0, then clears playGif so the next onDraw
     * shows the play icon.
     */
    private void drawGif(Canvas canvas) {
        movieStart += 100;
        if (movie != null) {
            int duration = movie.duration();
            if (duration == 0) {
                // A GIF reporting no duration is given 3000 ms, which also keeps the modulo below
                // from dividing by zero.
                duration = 3000;
            }
            // Fits the movie's own width to the view, e.g. a 360 px GIF in a 1080 px view draws at
            // 3x, and height scales by the same factor.
            float scale = (float) getWidth() / (float) width;
            canvas.scale(scale, scale);
            int relTime = (int) movieStart % duration;
            movie.setTime(relTime);
            movie.draw(canvas, 0f, 0f);
            if (movieStart>=duration){
                playGif = false;
                movieStart = 0;
            }
            postInvalidateDelayed(100);
        }
    }

    /**
     * A negative status or null result shows the error placeholder. For a "video" task the result
     * is a local GIF file path; for any other task it is a Bitmap.
     */
    @Override
    public void onDataLoaded(ExecuteTask task) {
        if (task == null) {
            return;
        }
        if (task.getStatus() < 0 || task.getResult() == null) {
            setImageResource(R.drawable.im_holder_error);
            return;
        }
        if (task.getTaskParam().get("dir").equals("video")) {
            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(new File(task.getResult().toString())), 32 * 1024);
                // The mark lets the stream be rewound within its first 32 KB, the same size as the
                // buffer.
                is.mark(32 * 1024);
            }catch (Exception ex){
                setImageResource(R.drawable.im_holder_error);
                return;
            }
            // A newly loaded GIF starts from its first frame.
            movieStart = 0;
            movie = Movie.decodeStream(is);
            try {
                is.close();
            } catch (Exception ex) {}
            if (movie == null) {
                setImageResource(R.drawable.im_holder_error);
                return;
            }
            width = movie.width();
            playGif = true;
            loadGif = false;
            invalidate();
        }else {
            // The bitmap is applied only when the task's tag matches this view's current tag, so a
            // late result for a URL the view no longer shows is dropped.
            if (task.getTaskParam().get("tag").toString().equals(getTag().toString())){
                switchWithAnim((Bitmap) task.getResult());
            }
        }
    }

    /**
     * Replaces the drawable directly; in night mode the whole view is then drawn at half opacity.
     */
    public void switchWithAnim(Bitmap resultBitmap) {
        Drawable drawable = new BitmapDrawable(getResources(), resultBitmap);
        setImageDrawable(drawable);
        if (Constants.nightMode) {
            this.setAlpha((float) 0.5);
        }
    }

    /**
     * Stretches to exactly width x height, ignoring aspect ratio, e.g. a 90x90 icon becomes 45x45
     * at scale 0.5; the source is recycled only when createBitmap returned a different object.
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
     * Truncates toward zero: 45 dp at density 2.75 gives 123 px.
     */
    private int dp2px(int dp) {
        return (int) (dp * Constants.density);
    }

    public void setImageURL(String url, String dir) {
        BitmapTask task = new BitmapTask();
        task.setUri(url);
        task.setParam("dir", dir);
        // The URL doubles as the tag checked in onDataLoaded; width and height are the view's
        // current size, 0 before layout.
        task.setParam("tag", url);
        task.setParam("width", String.valueOf(getWidth()));
        task.setParam("height", String.valueOf(getHeight()));
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    public void setGifUrl(String url){
        // The download icon appears at once, before the fetch starts.
        loadGif = true;
        invalidate();
        BitmapTask task = new BitmapTask();
        task.setUri(url);
        // "video" makes onDataLoaded treat the result as a GIF file path; no tag is set, and that
        // branch checks none.
        task.setParam("dir", "video");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }
}
