/*
 * Stand-in for the app's MP3 encoder library: the JNI methods that
 * com.cyririo.fgo.fgowiki.LameMp3 declares, over Debian's libmp3lame.
 * Built by the pom into target/lib/liblamemp3.so.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

JNIEXPORT void JNICALL Java_com_cyririo_fgo_fgowiki_LameMp3_init(JNIEnv *env, jclass cls, jint inSampleRate,
        jint numChannels, jint outSampleRate, jint outBitrate, jint quality) {
    if (lame != NULL) {
        lame_close(lame);
    }
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, numChannels);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_com_cyririo_fgo_fgowiki_LameMp3_encode(JNIEnv *env, jclass cls, jshortArray left,
        jshortArray right, jint samples, jbyteArray mp3Buf) {
    jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3Buf, NULL);
    int size = (*env)->GetArrayLength(env, mp3Buf);
    int written = lame_encode_buffer(lame, l, r, samples, (unsigned char *) out, size);
    (*env)->ReleaseShortArrayElements(env, left, l, 0);
    (*env)->ReleaseShortArrayElements(env, right, r, 0);
    (*env)->ReleaseByteArrayElements(env, mp3Buf, out, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_com_cyririo_fgo_fgowiki_LameMp3_flush(JNIEnv *env, jclass cls, jbyteArray mp3Buf) {
    jbyte *out = (*env)->GetByteArrayElements(env, mp3Buf, NULL);
    int size = (*env)->GetArrayLength(env, mp3Buf);
    int written = lame_encode_flush(lame, (unsigned char *) out, size);
    (*env)->ReleaseByteArrayElements(env, mp3Buf, out, 0);
    return written;
}

JNIEXPORT void JNICALL Java_com_cyririo_fgo_fgowiki_LameMp3_close(JNIEnv *env, jclass cls) {
    if (lame != NULL) {
        lame_close(lame);
        lame = NULL;
    }
}
