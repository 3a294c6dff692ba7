/*
 * Stand-in for the outside ckfft library: JNI glue for the natives of
 * CricketFFT (real FFT to amplitudes and phases, and back), handing the
 * work on to Debian's fftw3 (libfftw3f). One transform size at a time.
 */
#include <jni.h>
#include <math.h>
#include <fftw3.h>

static int size;
static float *samples, *amps, *phases;
static fftwf_complex *spec;
static fftwf_plan fwd, inv;

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_CricketFFT_release(JNIEnv *env,
        jobject self)
{
    if (!size)
        return;
    fftwf_destroy_plan(fwd);
    fftwf_destroy_plan(inv);
    fftwf_free(samples);
    fftwf_free(amps);
    fftwf_free(phases);
    fftwf_free(spec);
    size = 0;
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_CricketFFT_init(JNIEnv *env,
        jobject self, jint n)
{
    Java_com_galsalio_android_recorder_CricketFFT_release(env, self);
    size = n;
    samples = fftwf_alloc_real(n);
    amps = fftwf_alloc_real(n / 2 + 1);
    phases = fftwf_alloc_real(n / 2 + 1);
    spec = fftwf_alloc_complex(n / 2 + 1);
    fwd = fftwf_plan_dft_r2c_1d(n, samples, spec, FFTW_ESTIMATE);
    inv = fftwf_plan_dft_c2r_1d(n, spec, samples, FFTW_ESTIMATE);
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_CricketFFT_rfft(JNIEnv *env,
        jobject self, jfloatArray indata, jfloatArray outD, jfloatArray outR)
{
    int k;

    (*env)->GetFloatArrayRegion(env, indata, 0, size, samples);
    if ((*env)->ExceptionCheck(env))
        return;
    fftwf_execute(fwd);
    for (k = 0; k <= size / 2; k++) {
        amps[k] = hypotf(spec[k][0], spec[k][1]);
        phases[k] = atan2f(spec[k][1], spec[k][0]);
    }
    (*env)->SetFloatArrayRegion(env, outD, 0, size / 2 + 1, amps);
    (*env)->SetFloatArrayRegion(env, outR, 0, size / 2 + 1, phases);
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_CricketFFT_irfft(JNIEnv *env,
        jobject self, jfloatArray indata, jfloatArray inAmps, jfloatArray inAngles)
{
    int k;

    (*env)->GetFloatArrayRegion(env, inAmps, 0, size / 2 + 1, amps);
    (*env)->GetFloatArrayRegion(env, inAngles, 0, size / 2 + 1, phases);
    if ((*env)->ExceptionCheck(env))
        return;
    for (k = 0; k <= size / 2; k++) {
        spec[k][0] = amps[k] * cosf(phases[k]);
        spec[k][1] = amps[k] * sinf(phases[k]);
    }
    fftwf_execute(inv);
    for (k = 0; k < size; k++)
        samples[k] /= size;
    (*env)->SetFloatArrayRegion(env, indata, 0, size, samples);
}
