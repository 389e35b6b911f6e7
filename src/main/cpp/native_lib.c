/*
 * Native side of com.talvatra.pigview.NatAudio (libnative_lib.so).
 *
 * The phone's audio output cannot be had on this machine, so the "stream" is a file sink instead:
 * CreateStream opens the file named by the environment variable PIGVIEW_AUDIO_OUT for appending,
 * Input appends each sample times the gain as raw 32-bit float PCM in native byte order, and
 * DestroyStream closes the file. With PIGVIEW_AUDIO_OUT unset or empty, CreateStream still
 * succeeds and Input drops the samples. Input with no stream open drops them too.
 *
 * Input runs on the caller's thread (128-sample blocks at 1 kHz) and must not block: it does one
 * unbuffered write() per chunk on a descriptor opened with O_NONBLOCK, so a pipe or FIFO that is
 * full loses samples instead of stalling the caller (and a FIFO with no reader makes CreateStream
 * fail). A write error drops the rest of that block. There is no locking: the callers make every
 * call from one thread.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

/* 1024 floats = 4096 bytes, one atomic write to a pipe on Linux (PIPE_BUF). */
#define CHUNK 1024

typedef struct
{
    float gain;
    int open;   /* a stream exists (CreateStream succeeded, no DestroyStream since) */
    int fd;     /* sink descriptor, or -1 when PIGVIEW_AUDIO_OUT is unset */
} NatAudio;

static NatAudio *get(jlong o)
{
    return (NatAudio *)(intptr_t)o;
}

static void close_stream(NatAudio *a)
{
    if (a->fd >= 0)
        close(a->fd);
    a->fd = -1;
    a->open = 0;
}

JNIEXPORT jlong JNICALL
Java_com_talvatra_pigview_NatAudio_native_1NewNatAudio(JNIEnv *env, jclass cls)
{
    NatAudio *a = malloc(sizeof *a);

    if (a == NULL)
        return 0;
    a->gain = 1.0f;
    a->open = 0;
    a->fd = -1;
    return (jlong)(intptr_t)a;
}

JNIEXPORT void JNICALL
Java_com_talvatra_pigview_NatAudio_native_1DeleteNatAudio(JNIEnv *env, jclass cls, jlong o)
{
    NatAudio *a = get(o);

    if (a == NULL)
        return;
    close_stream(a);
    free(a);
}

/* A second call while a stream is open keeps that stream. Fails only if the named file can't be
 * opened. */
JNIEXPORT jboolean JNICALL
Java_com_talvatra_pigview_NatAudio_native_1CreateStream(JNIEnv *env, jclass cls, jlong o)
{
    NatAudio *a = get(o);
    const char *path;

    if (a == NULL)
        return JNI_FALSE;
    if (a->open)
        return JNI_TRUE;
    path = getenv("PIGVIEW_AUDIO_OUT");
    if (path != NULL && path[0] != '\0')
    {
        a->fd = open(path, O_WRONLY | O_CREAT | O_APPEND | O_NONBLOCK | O_CLOEXEC, 0644);
        if (a->fd < 0)
            return JNI_FALSE;
    }
    a->open = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_talvatra_pigview_NatAudio_native_1DestroyStream(JNIEnv *env, jclass cls, jlong o)
{
    NatAudio *a = get(o);

    if (a != NULL)
        close_stream(a);
}

JNIEXPORT void JNICALL
Java_com_talvatra_pigview_NatAudio_native_1Input(JNIEnv *env, jclass cls, jlong o, jfloatArray s)
{
    NatAudio *a = get(o);
    float buf[CHUNK];
    jsize len, off, n, i;

    if (a == NULL || !a->open || a->fd < 0 || s == NULL)
        return;
    len = (*env)->GetArrayLength(env, s);
    for (off = 0; off < len; off += n)
    {
        n = len - off < CHUNK ? len - off : CHUNK;
        (*env)->GetFloatArrayRegion(env, s, off, n, buf);
        for (i = 0; i < n; ++i)
            buf[i] *= a->gain;
        if (write(a->fd, buf, (size_t)n * sizeof buf[0]) < 0)
            return;
    }
}

JNIEXPORT void JNICALL
Java_com_talvatra_pigview_NatAudio_native_1SetGain(JNIEnv *env, jclass cls, jlong o, jfloat gain)
{
    NatAudio *a = get(o);

    if (a != NULL)
        a->gain = gain;
}

JNIEXPORT jfloat JNICALL
Java_com_talvatra_pigview_NatAudio_native_1GetGain(JNIEnv *env, jclass cls, jlong o)
{
    NatAudio *a = get(o);

    return a != NULL ? a->gain : 1.0f;
}
