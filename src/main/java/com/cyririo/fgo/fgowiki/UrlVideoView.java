/*
 * VideoView that fetches a clip through ExecuteTaskManager as a "video" task. It plays the path
 * string in the task result as soon as the result arrives. A failed task or a null result is
 * ignored.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class UrlVideoView extends VideoView implements ExecuteTaskManager.GetExcuteTaskCallback {

    public UrlVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UrlVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlVideoView(Context context) {
        super(context);
    }

    @Override
    public void onDataLoaded(ExecuteTask task) {
        if (task == null)
            return;

        if (task.getStatus() >= 0 && task.getResult() != null) {
            // A new path is set on every result, so each setVideoUrl call ends with the newest
            // clip playing from near its start.
            setVideoPath(task.getResult().toString());
            seekTo(1);
            requestFocus();
            start();
        }
    }

    public void setVideoUrl(String url)
    {
        BitmapTask task = new BitmapTask();
        task.setUri(url);
        task.setParam("dir", "video");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }
}
