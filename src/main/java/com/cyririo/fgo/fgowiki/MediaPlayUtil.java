/*
 * Keeps a single static MediaPlayer shared by all callers. init or initNet must run before a play
 * call, and each releases the previous player and creates a fresh one. Errors during playback
 * setup are printed and dropped, so a failed play never reaches the completion listener.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays one sound at a time, from a local file or streamed from a URL.
 */
public class MediaPlayUtil {
    private static MediaPlayer player;

    public static void init(Context context) {
        release();
        player = new MediaPlayer();
    }

    public static void initNet() {
        init(null);
    }

    public static void playSound(String path, MediaPlayer.OnCompletionListener listener) {
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(listener);
            // prepare blocks the calling thread until the file is ready to play.
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playSoundNet(String url, MediaPlayer.OnCompletionListener listener) {
        try {
            player.setDataSource(url);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(listener);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Prepares without blocking the caller; playback begins in onPrepared.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void release() {
        if (player != null) {
            player.release();
            // Nulled so a second release does nothing; a play call made afterwards hits the null
            // player inside its try and is only logged.
            player = null;
        }
    }
}
