/*
 * MediaPlayer that fetches its source through ExecuteTaskManager as a "video" task. When the
 * result arrives, the player uses its string form as the data source and prepares asynchronously
 * on the music stream.
 */
package com.cyririo.fgo.fgowiki;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class UrlMediaPlayer extends MediaPlayer implements ExecuteTaskManager.GetExcuteTaskCallback {

    @Override
    public void onDataLoaded(ExecuteTask task) {
        if (task == null)
            return;

        if (task.getStatus() >= 0 && task.getResult() != null) {
            try {
                this.setDataSource(task.getResult().toString());
                this.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Nothing here starts playback once preparation finishes. Any exception during
                // setup is caught and dropped, leaving the player unprepared.
                this.prepareAsync();
            } catch (Exception e) {}
        }
    }

    public void setMediaUrl(String url)
    {
        BitmapTask task = new BitmapTask();
        task.setUri(url);
        task.setParam("dir", "video");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }
}
