/*
 * vocoder: natives of PitchTracker. Tracks the pitch of an Ogg Vorbis file
 * frame by frame with the normalised square difference function (NSDF):
 * the first NSDF peak within peakStep percent of the highest one gives the
 * period. Frames quieter than noiseThreshold times the quietest frame, or
 * without a clear peak, hold the pitch of the nearest voiced frame.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <fftw3.h>
#include "vocoder.h"

#define MIN_CLARITY 0.5f

/* NSDF of x[0..w) at lags 0..maxlag into nsdf; buf and spec belong to plans fwd/inv of size 2w */
static void nsdf_frame(const float *x, int w, int maxlag, float *nsdf, float *buf,
        fftwf_complex *spec, fftwf_plan fwd, fftwf_plan inv)
{
    double m = 0;
    int i, t;

    memcpy(buf, x, sizeof(float) * w);
    memset(buf + w, 0, sizeof(float) * w);
    fftwf_execute(fwd);
    for (i = 0; i <= w; i++) {
        spec[i][0] = spec[i][0] * spec[i][0] + spec[i][1] * spec[i][1];
        spec[i][1] = 0;
    }
    fftwf_execute(inv); /* buf = autocorrelation times 2w */
    for (i = 0; i < w; i++)
        m += 2.0 * x[i] * x[i];
    for (t = 0; t <= maxlag; t++) {
        if (t > 0)
            m -= (double)x[t - 1] * x[t - 1] + (double)x[w - t] * x[w - t];
        nsdf[t] = m > 1e-12 ? 2 * buf[t] / (2 * w) / m : 0;
    }
}

/* Period in samples of the chosen NSDF peak, or 0 when there is none */
static float pick_period(const float *nsdf, int minlag, int maxlag, float k)
{
    float best = 0, a, b, c, d;
    int t;

    for (t = minlag; t < maxlag; t++)
        if (nsdf[t] > nsdf[t - 1] && nsdf[t] >= nsdf[t + 1] && nsdf[t] > best)
            best = nsdf[t];
    if (best < MIN_CLARITY)
        return 0;
    for (t = minlag; t < maxlag; t++)
        if (nsdf[t] > nsdf[t - 1] && nsdf[t] >= nsdf[t + 1] && nsdf[t] >= k * best)
            break;
    a = nsdf[t - 1];
    b = nsdf[t];
    c = nsdf[t + 1];
    d = a - 2 * b + c;
    return t + (d < 0 ? 0.5f * (a - c) / d : 0);
}

static void set_int(JNIEnv *env, jobject obj, jclass cls, const char *name, int value)
{
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

JNIEXPORT jfloatArray JNICALL Java_com_galsalio_android_recorder_PitchTracker_pitchAnalysis(
        JNIEnv *env, jobject self, jstring inputfile, jfloat minFq, jfloat maxFq,
        jfloat peakStep, jint correlation, jfloat noiseThreshold, jobject info)
{
    const char *path = (*env)->GetStringUTFChars(env, inputfile, NULL);
    int rate, w = 256, step, frames, minlag, maxlag, f, i, voiced = 0;
    long len;
    float *samples = load_mono(path, &len, &rate), *x, *rms, *fq, *nsdf, *buf, period;
    float floor_rms = INFINITY, last = 0;
    double logsum = 0;
    fftwf_complex *spec;
    fftwf_plan fwd, inv;
    jfloatArray result;
    jclass cls;

    (*env)->ReleaseStringUTFChars(env, inputfile, path);
    if (!samples) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"),
                "cannot read ogg vorbis file");
        return NULL;
    }
    /* the window holds `correlation` periods of the lowest frequency */
    while (w < correlation * rate / minFq)
        w *= 2;
    step = w / 4;
    frames = len > w ? 1 + (len - w) / step : 1;
    minlag = (int)(rate / maxFq);
    maxlag = (int)(rate / minFq);
    if (minlag < 2)
        minlag = 2;
    if (maxlag > w - 2)
        maxlag = w - 2;
    x = calloc(len + w, sizeof(float));
    memcpy(x, samples, sizeof(float) * len);
    free(samples);
    rms = malloc(sizeof(float) * frames);
    fq = malloc(sizeof(float) * frames);
    nsdf = malloc(sizeof(float) * (maxlag + 1));
    buf = fftwf_alloc_real(2 * w);
    spec = fftwf_alloc_complex(w + 1);
    fwd = fftwf_plan_dft_r2c_1d(2 * w, buf, spec, FFTW_ESTIMATE);
    inv = fftwf_plan_dft_c2r_1d(2 * w, spec, buf, FFTW_ESTIMATE);

    for (f = 0; f < frames; f++) {
        double sum = 0;

        for (i = 0; i < w; i++)
            sum += x[f * step + i] * x[f * step + i];
        rms[f] = sqrt(sum / w);
        if (rms[f] < floor_rms)
            floor_rms = rms[f];
    }
    for (f = 0; f < frames; f++) {
        fq[f] = 0;
        if (rms[f] <= noiseThreshold * floor_rms)
            continue;
        nsdf_frame(x + f * step, w, maxlag, nsdf, buf, spec, fwd, inv);
        period = pick_period(nsdf, minlag, maxlag, peakStep / 100);
        if (period > 0) {
            fq[f] = rate / period;
            logsum += log(fq[f]);
            voiced++;
        }
    }
    /* unvoiced frames hold the previous pitch, leading ones the first */
    for (f = 0; f < frames && !last; f++)
        last = fq[f];
    if (!last)
        last = sqrtf(minFq * maxFq);
    for (f = 0; f < frames; f++)
        last = fq[f] = fq[f] > 0 ? fq[f] : last;

    cls = (*env)->GetObjectClass(env, info);
    set_int(env, info, cls, "sampleRate", rate);
    set_int(env, info, cls, "windowSize", w);
    set_int(env, info, cls, "stepSize", step);
    (*env)->SetFloatField(env, info, (*env)->GetFieldID(env, cls, "averageFq", "F"),
            voiced ? (float)exp(logsum / voiced) : 0);
    result = (*env)->NewFloatArray(env, frames);
    (*env)->SetFloatArrayRegion(env, result, 0, frames, fq);

    fftwf_destroy_plan(fwd);
    fftwf_destroy_plan(inv);
    fftwf_free(buf);
    fftwf_free(spec);
    free(nsdf);
    free(fq);
    free(rms);
    free(x);
    return result;
}
