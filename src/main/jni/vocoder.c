/*
 * vocoder: natives of Vocoder. A channel vocoder: each frame of the voice
 * gives the energy of a set of bands, and the carrier sound (looped from an
 * Ogg Vorbis file) is shaped band by band to that energy. Frames are Hann
 * windowed with 75% overlap; the FFT is fftw3's. One vocoder at a time.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <fftw3.h>
#include <vorbis/vorbisfile.h>
#include "vocoder.h"

#define N 1024
#define HOP (N / 4)
#define BINS (N / 2 + 1)
#define BANDS 16
#define LOW_FQ 100.0

static struct {
    float *carrier;
    long carrier_len, carrier_pos;
    float win[N], in[N], acc[N], frame[N], cframe[N];
    fftwf_complex spec[BINS], cspec[BINS];
    fftwf_plan fwd, cfwd, inv;
    int edges[BANDS + 1];
    int fill, skip;
    long count_in, count_out;
    short *out;
    long out_len, out_cap;
} v;

float *load_mono(const char *path, long *len, int *rate)
{
    OggVorbis_File vf;
    float **pcm, *data = NULL;
    long n, cap = 0, i;
    int ch, c, section;

    if (ov_fopen(path, &vf))
        return NULL;
    ch = ov_info(&vf, -1)->channels;
    *rate = ov_info(&vf, -1)->rate;
    *len = 0;
    while ((n = ov_read_float(&vf, &pcm, 4096, &section)) != 0) {
        if (n < 0)
            continue;
        if (*len + n > cap) {
            cap = 2 * (*len + n);
            data = realloc(data, sizeof(float) * cap);
        }
        for (i = 0; i < n; i++) {
            data[*len + i] = 0;
            for (c = 0; c < ch; c++)
                data[*len + i] += pcm[c][i] / ch;
        }
        *len += n;
    }
    ov_clear(&vf);
    return data;
}

static void reset_stream(void)
{
    memset(v.in, 0, sizeof(v.in));
    memset(v.acc, 0, sizeof(v.acc));
    /* start with N - HOP zeros so the first sample is complete after one frame */
    v.fill = v.skip = N - HOP;
    v.count_in = v.count_out = 0;
}

static void push(float x)
{
    if (v.skip > 0) {
        v.skip--;
        return;
    }
    if (v.out_len == v.out_cap) {
        v.out_cap = v.out_cap ? 2 * v.out_cap : 8 * N;
        v.out = realloc(v.out, sizeof(short) * v.out_cap);
    }
    x *= 32768.0f;
    v.out[v.out_len++] = x > 32767 ? 32767 : x < -32768 ? -32768 : (short)lrintf(x);
    v.count_out++;
}

static void process_frame(void)
{
    int i, b, k;
    float ev, ec, g;

    for (i = 0; i < N; i++) {
        v.frame[i] = v.in[i] * v.win[i];
        v.cframe[i] = v.carrier_len ? v.carrier[(v.carrier_pos + i) % v.carrier_len] * v.win[i] : 0;
    }
    fftwf_execute(v.fwd);
    fftwf_execute(v.cfwd);
    for (k = 0; k < v.edges[0]; k++)
        v.spec[k][0] = v.spec[k][1] = 0;
    for (b = 0; b < BANDS; b++) {
        ev = ec = 0;
        for (k = v.edges[b]; k < v.edges[b + 1]; k++) {
            ev += v.spec[k][0] * v.spec[k][0] + v.spec[k][1] * v.spec[k][1];
            ec += v.cspec[k][0] * v.cspec[k][0] + v.cspec[k][1] * v.cspec[k][1];
        }
        g = sqrtf(ev / (ec + 1e-9f));
        for (k = v.edges[b]; k < v.edges[b + 1]; k++) {
            v.spec[k][0] = v.cspec[k][0] * g;
            v.spec[k][1] = v.cspec[k][1] * g;
        }
    }
    fftwf_execute(v.inv);
    /* Hann squared at 75% overlap sums to 1.5 */
    for (i = 0; i < N; i++)
        v.acc[i] += v.frame[i] * v.win[i] / (N * 1.5f);
    for (i = 0; i < HOP; i++)
        push(v.acc[i]);
    memmove(v.acc, v.acc + HOP, sizeof(float) * (N - HOP));
    memset(v.acc + N - HOP, 0, sizeof(float) * HOP);
    memmove(v.in, v.in + HOP, sizeof(float) * (N - HOP));
    v.fill -= HOP;
    if (v.carrier_len)
        v.carrier_pos = (v.carrier_pos + HOP) % v.carrier_len;
}

static void feed(float x)
{
    v.in[v.fill++] = x;
    if (v.fill == N)
        process_frame();
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_Vocoder_init(JNIEnv *env, jobject self,
        jint sampleRate)
{
    double low = LOW_FQ * N / sampleRate;
    int i;

    if (!v.fwd) {
        v.fwd = fftwf_plan_dft_r2c_1d(N, v.frame, v.spec, FFTW_ESTIMATE);
        v.cfwd = fftwf_plan_dft_r2c_1d(N, v.cframe, v.cspec, FFTW_ESTIMATE);
        v.inv = fftwf_plan_dft_c2r_1d(N, v.spec, v.frame, FFTW_ESTIMATE);
    }
    for (i = 0; i < N; i++)
        v.win[i] = 0.5f - 0.5f * cosf(2 * M_PI * i / N);
    /* log-spaced bands from LOW_FQ up to Nyquist */
    if (low < 1)
        low = 1;
    for (i = 0; i <= BANDS; i++) {
        v.edges[i] = (int)lrint(low * pow((N / 2) / low, (double)i / BANDS));
        if (i > 0 && v.edges[i] <= v.edges[i - 1])
            v.edges[i] = v.edges[i - 1] + 1;
    }
    v.edges[BANDS] = BINS;
    v.out_len = 0;
    reset_stream();
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_Vocoder_loadCarrierFile(JNIEnv *env,
        jobject self, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int rate;

    free(v.carrier);
    v.carrier = load_mono(p, &v.carrier_len, &rate);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!v.carrier)
        v.carrier_len = 0;
    v.carrier_pos = 0;
}

/* Vocodes the voice in buffer onto the carrier; returns the samples available. */
JNIEXPORT jint JNICALL Java_com_galsalio_android_recorder_Vocoder_putSamplesUsingCarrierFile(
        JNIEnv *env, jobject self, jshortArray buffer, jint nSamples)
{
    jshort *pcm = malloc(sizeof(jshort) * (nSamples > 0 ? nSamples : 1));
    int i;

    (*env)->GetShortArrayRegion(env, buffer, 0, nSamples, pcm);
    if (!(*env)->ExceptionCheck(env))
        for (i = 0; i < nSamples; i++, v.count_in++)
            feed(pcm[i] / 32768.0f);
    free(pcm);
    return v.out_len;
}

/* Pushes out every sample put so far, then starts a fresh stream. */
JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_Vocoder_flush(JNIEnv *env, jobject self)
{
    while (v.count_out < v.count_in)
        feed(0);
    v.out_len -= v.count_out - v.count_in;
    reset_stream();
}

JNIEXPORT jint JNICALL Java_com_galsalio_android_recorder_Vocoder_getSamples(JNIEnv *env,
        jobject self, jshortArray buffer)
{
    long n = (*env)->GetArrayLength(env, buffer);

    if (n > v.out_len)
        n = v.out_len;
    (*env)->SetShortArrayRegion(env, buffer, 0, n, v.out);
    v.out_len -= n;
    memmove(v.out, v.out + n, sizeof(short) * v.out_len);
    return n;
}

JNIEXPORT jint JNICALL Java_com_galsalio_android_recorder_Vocoder_getNumAvailableSamples(
        JNIEnv *env, jobject self)
{
    return v.out_len;
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_Vocoder_release(JNIEnv *env, jobject self)
{
    if (v.fwd) {
        fftwf_destroy_plan(v.fwd);
        fftwf_destroy_plan(v.cfwd);
        fftwf_destroy_plan(v.inv);
    }
    free(v.carrier);
    free(v.out);
    memset(&v, 0, sizeof(v));
}
