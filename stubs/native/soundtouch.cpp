/*
 * Stand-in for the outside soundtouch JNI library: glue for the natives of
 * SoundTouch, handing the work on to Debian's libSoundTouch. Sample counts
 * on the Java side are 16-bit values over all channels.
 */
#include <jni.h>
#include <soundtouch/SoundTouch.h>
#include <vector>

static soundtouch::SoundTouch *st;
static int channels = 1;
static std::vector<jshort> pcm;
static std::vector<float> buf;

extern "C" {

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_SoundTouch_init(JNIEnv *env,
        jobject self, jint sampleRate, jint ch)
{
    delete st;
    st = new soundtouch::SoundTouch();
    st->setSampleRate(sampleRate);
    st->setChannels(ch);
    channels = ch;
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_SoundTouch_setPitchShift(JNIEnv *env,
        jobject self, jfloat octaves)
{
    st->setPitchOctaves(octaves);
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_SoundTouch_putSamples(JNIEnv *env,
        jobject self, jshortArray input, jint n)
{
    int frames = n / channels;

    pcm.resize(frames * channels + 1);
    buf.resize(frames * channels + 1);
    env->GetShortArrayRegion(input, 0, frames * channels, pcm.data());
    if (env->ExceptionCheck())
        return;
    for (int i = 0; i < frames * channels; i++)
        buf[i] = pcm[i] / 32768.0f;
    st->putSamples(buf.data(), frames);
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_SoundTouch_flush(JNIEnv *env,
        jobject self)
{
    st->flush();
}

JNIEXPORT jint JNICALL Java_com_galsalio_android_recorder_SoundTouch_getSamples(JNIEnv *env,
        jobject self, jshortArray output)
{
    int frames = env->GetArrayLength(output) / channels;

    buf.resize(frames * channels + 1);
    pcm.resize(frames * channels + 1);
    int n = st->receiveSamples(buf.data(), frames) * channels;
    for (int i = 0; i < n; i++) {
        float x = buf[i] * 32768.0f;
        pcm[i] = x > 32767 ? 32767 : x < -32768 ? -32768 : (jshort)x;
    }
    env->SetShortArrayRegion(output, 0, n, pcm.data());
    return n;
}

JNIEXPORT jint JNICALL Java_com_galsalio_android_recorder_SoundTouch_getNumAvailableSamples(
        JNIEnv *env, jobject self)
{
    return st->numSamples() * channels;
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_SoundTouch_release(JNIEnv *env,
        jobject self)
{
    delete st;
    st = 0;
}

}
