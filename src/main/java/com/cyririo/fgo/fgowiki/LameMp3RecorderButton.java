/*
 * Ties recording to a press. ACTION_DOWN starts a worker thread that reads 16 kHz, 16-bit
 * microphone samples and writes LameMp3's encoded output into the file from
 * Storage.shared().getAudioFile(). ACTION_UP or ACTION_CANCEL clears the recording flag, waits for
 * the worker to finish, and reports the result. The worker and the UI thread share two fields:
 * recording ends the read loop, and error is set by the worker to RECORD_FAILED on any throwable
 * and read on the UI thread only after join.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.FileOutputStream;

/**
 * Records while held down and encodes the sound to an MP3 file through LameMp3. On release it
 * reports code 209 with the file and its length in seconds, or another code when the recording
 * is too short or failed.
 */
public class LameMp3RecorderButton extends Button {
    public static final int RECORD_SUCCESS = 209, RECORD_TOO_SHORT = 210, RECORD_FAILED = 211;
    private static final int SAMPLE_RATE = 16000;
    private static boolean libraryLoaded;

    private RecorderFinishListener finishListener;
    /**
     * volatile so the worker's loop sees the UI thread's false promptly.
     */
    private volatile boolean recording;
    private Thread worker;
    private long startTime;
    private int error;

    public interface RecorderFinishListener {
        void onRecorderFinish(int errorCode, String filePath, String length);
    }

    public LameMp3RecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFinishListener(RecorderFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                startRecording();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                stopRecording();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startRecording() {
        // A second ACTION_DOWN while recording is ignored.
        if (recording) return;
        error = RECORD_SUCCESS;
        recording = true;
        startTime = System.currentTimeMillis();
        final String path = Storage.shared().getAudioFile();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                record(path);
            }
        });
        worker.start();
    }

    private void stopRecording() {
        if (!recording) return;
        recording = false;
        try {
            // Blocks the UI thread until the worker has written its last block and closed the
            // file; the join also makes the worker's error value visible here.
            worker.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Whole seconds by integer division: 999 ms gives 0 and counts as too short, while 2500 ms
        // gives "2".
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        // A failure keeps RECORD_FAILED; only an otherwise good take can become too short.
        if (error == RECORD_SUCCESS && seconds < 1) {
            error = RECORD_TOO_SHORT;
        }
        if (finishListener != null) {
            finishListener.onRecorderFinish(error, Storage.shared().getAudioFile(), String.valueOf(seconds));
        }
    }

    /**
     * Reads the microphone until recording stops, encoding each block to the MP3 file.
     */
    private void record(String path) {
        AudioRecord audioRecord = null;
        try {
            loadLibrary();
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // getMinBufferSize is in bytes and each 16-bit sample takes two, so a 1280-byte buffer
            // holds 640 samples.
            short[] pcm = new short[bufferSize / 2];
            // Sized at 1.25 times the sample count plus 7200 bytes; 640 samples give 7200 + 800 =
            // 8000 bytes.
            byte[] mp3 = new byte[(int) (7200 + pcm.length * 1.25)];
            LameMp3.init(SAMPLE_RATE, 1, SAMPLE_RATE, 32);
            // The file stream closes before LameMp3.close, and both run even if a write throws.
            try {
                FileOutputStream out = new FileOutputStream(path);
                try {
                    audioRecord.startRecording();
                    while (recording) {
                        int read = audioRecord.read(pcm, 0, pcm.length);
                        if (read > 0) {
                            out.write(mp3, 0, LameMp3.encode(pcm, pcm, read, mp3));
                        }
                    }
                    // After the loop ends, the bytes that LameMp3.flush places in mp3 are appended
                    // before the file is closed.
                    out.write(mp3, 0, LameMp3.flush(mp3));
                } finally {
                    out.close();
                }
            } finally {
                LameMp3.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            error = RECORD_FAILED;
        } finally {
            // Once created, the AudioRecord is released in every case, which frees the microphone
            // for the next press.
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }

    /**
     * static and synchronized, so concurrent workers load the native library only once.
     */
    private static synchronized void loadLibrary() {
        if (!libraryLoaded) {
            System.loadLibrary("lamemp3");
            libraryLoaded = true;
        }
    }
}
