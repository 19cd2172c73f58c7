/*
 * Image view that loads a picture by URL through ExecuteTaskManager and, for GIF sources, paints a
 * badge bitmap over the drawn image. setImageURL queues a BitmapTask that carries the URL as its
 * tag. onDataLoaded later checks that tag against the view's own tag, sets isGif and shows the
 * bitmap through switchWithAnim. onDraw reads isGif on every redraw.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

public class UrlImageView extends RoundImageView implements ExecuteTaskManager.GetExcuteTaskCallback {

    private boolean isGif = false;

    private Paint mPaint = new Paint();
    /**
     * Badge image, decoded once per view and rescaled in each onDraw while isGif is true.
     */
    private Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.im_gif);

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isGif) {
            int newWidth = dp2px(30);
            int newHeight = dp2px(30);
            int left = getWidth() - dp2px(35);
            int top = getHeight() - dp2px(35);
            // Views at most half the screen wide get a smaller badge and a tighter inset. With
            // density 2, for example, the badge shrinks from 60 to 40 px and its left edge sits 50
            // px from the right edge instead of 70.
            if (getWidth() <= Constants.screenWidth / 2) {
                newWidth = dp2px(20);
                newHeight = dp2px(20);
            }
            Bitmap bitmap = scaleBitmap(temp, newWidth, newHeight);
            if (getWidth() <= Constants.screenWidth / 2) {
                left = getWidth() - dp2px(25);
                top = getHeight() - dp2px(23);
            }
            // A view spanning the full screen width centers the badge vertically instead of
            // placing it near the bottom.
            if (getWidth() == Constants.screenWidth)
            {
                top = getHeight() / 2 - bitmap.getHeight() / 2;
            }
            canvas.drawBitmap(bitmap, left, top, mPaint);
        }
    }

	@Override
    public void onDataLoaded(ExecuteTask task) {
        if (task == null)
            return;

        isGif = false;

        if (task.getStatus() >= 0 && task.getResult() != null) {
            Bitmap bitmap = (Bitmap) task.getResult();

            // The task's tag is the URL given to setImageURL, and getTag() is read here, so the
            // view must already carry a tag when the result arrives. A result whose tag does not
            // match is still shown when the view's tag has no "http" in it.
            if (task.getTaskParam().get("tag").toString().equals(getTag().toString()))
            {
                // Because the test is indexOf greater than 0, "gif" must appear after the first
                // character of the tag.
                if (task.getTaskParam().get("dir").equals("temp")
                        && task.getTaskParam().get("tag").toString().indexOf("gif") > 0) {
                    isGif = true;
                }

                switchWithAnim(bitmap);
            }
            else if (!getTag().toString().contains("http"))
            {
                switchWithAnim(bitmap);
            }
        }
        else
        {
            // On failure, avatars fall back to a default picture and zoom views show an error
            // image. Other views keep what they had.
            if (task.getTaskParam().get("dir").equals("avatar"))
                setImageResource(R.drawable.im_blackman);
            else if(this instanceof ZoomImageView)
                setImageResource(R.drawable.im_holder_error);
        }
        setSelected(false);
    }

    public void switchWithAnim(Bitmap bitmap)
    {
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        if (Constants.nightMode)
            setAlpha(0.5f);

        if (this instanceof ZoomImageView)
        {
            AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
            animation.setFillAfter(false);
            animation.setDuration(250);
            startAnimation(animation);
        }
    }

    private Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {

        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getHeight();
        int height = bitmap.getWidth();

        Matrix matrix = new Matrix();
        // Each scale factor is target size over source size on that axis, so the result is about
        // newWidth by newHeight pixels.
        float sw = (float) newWidth / height;
        float sh = (float) newHeight / width;

        matrix.postScale(sw, sh);

        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, height,
                width, matrix, false);

        return resizeBmp;
    }

    private int sp2px(int sp)
    {
        return (int) (sp * Constants.scaleDensity + 0.5f);
    }

    private int dp2px(int dp)
    {
        return (int) (dp * Constants.density);
    }

    public void setImageURL(String url, String dir)
    {
        BitmapTask task = new BitmapTask();
        task.setUri(url);
        task.setParam("dir", dir);
        task.setParam("tag", url);
        task.setParam("width", String.valueOf(getWidth()));
        task.setParam("height", String.valueOf(getHeight()));

        // init() runs before every request. Width and height are sent as 0 if this is called
        // before layout.
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }
}
