/*
 * Java entry points to a native MP3 encoder: init sets it up, encode turns left and right PCM
 * sample buffers into MP3 bytes, flush writes what remains after conversion, and close shuts the
 * encoder down.
 */
package com.cyririo.fgo.fgowiki;

public class LameMp3 {

    /**
     * 初始化录音器参数
     */
    public static native void init(int inSampleRate, int numChannels, int outSampleRate, int outBitrate, int mode);

    public static void init(int inSampleRate, int numChannels, int outSampleRate, int outBitrate) {
        init(inSampleRate, numChannels, outSampleRate, outBitrate, 7);
    }

    /**
     * 编码转换
     */
    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3Buf);

    /**
     * 转化完毕后的收尾工作
     */
    public static native int flush(byte[] mp3Buf);

    /**
     * 关闭编码器
     */
    public static native void close();
}
