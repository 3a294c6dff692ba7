/*
 * galsalio-encoder: natives of Encoder and Decoder. Writes 16-bit PCM to an
 * Ogg Vorbis file and reads it back, through libvorbisenc and libvorbisfile.
 * Each open stream is a slot in a table; its index is handed to Java.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <vorbis/vorbisenc.h>
#include <vorbis/vorbisfile.h>

#define MAX_STREAMS 16
#define BIG_ENDIAN_HOST (__BYTE_ORDER__ == __ORDER_BIG_ENDIAN__)

typedef struct {
    FILE *file;
    ogg_stream_state os;
    vorbis_info vi;
    vorbis_dsp_state vd;
    vorbis_block vb;
    long frames;
} Enc;

static Enc *encs[MAX_STREAMS];
static OggVorbis_File *decs[MAX_STREAMS];

static void throw_io(JNIEnv *env, const char *msg)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

static int free_slot(void **table)
{
    int i;

    for (i = 0; i < MAX_STREAMS; i++)
        if (!table[i])
            return i;
    return -1;
}

static void *get_slot(JNIEnv *env, void **table, int idx)
{
    if (idx >= 0 && idx < MAX_STREAMS && table[idx])
        return table[idx];
    throw_io(env, "stream is not open");
    return NULL;
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static int write_pages(Enc *e, int flush)
{
    ogg_page og;

    while (flush ? ogg_stream_flush(&e->os, &og) : ogg_stream_pageout(&e->os, &og))
        if (fwrite(og.header, 1, og.header_len, e->file) != (size_t)og.header_len
            || fwrite(og.body, 1, og.body_len, e->file) != (size_t)og.body_len)
            return -1;
    return 0;
}

static int drain(Enc *e)
{
    ogg_packet op;

    while (vorbis_analysis_blockout(&e->vd, &e->vb) == 1) {
        vorbis_analysis(&e->vb, NULL);
        vorbis_bitrate_addblock(&e->vb);
        while (vorbis_bitrate_flushpacket(&e->vd, &op)) {
            ogg_stream_packetin(&e->os, &op);
            if (write_pages(e, 0))
                return -1;
        }
    }
    return 0;
}

static int enc_close(Enc *e)
{
    int err;

    vorbis_analysis_wrote(&e->vd, 0);
    err = drain(e) || write_pages(e, 1);
    ogg_stream_clear(&e->os);
    vorbis_block_clear(&e->vb);
    vorbis_dsp_clear(&e->vd);
    vorbis_info_clear(&e->vi);
    err = fclose(e->file) || err;
    free(e);
    return err;
}

JNIEXPORT jint JNICALL Java_com_galsalio_android_recorder_Encoder_init(JNIEnv *env,
        jobject self, jstring fname, jobject info)
{
    int channels = (*env)->GetIntField(env, info, field(env, info, "channels", "I"));
    int rate = (*env)->GetIntField(env, info, field(env, info, "sampleRate", "I"));
    float quality = (*env)->GetFloatField(env, info, field(env, info, "quality", "F"));
    int idx = free_slot((void **)encs);
    const char *path;
    vorbis_comment vc;
    ogg_packet head, comm, code;
    Enc *e;

    if (idx < 0) {
        throw_io(env, "too many open streams");
        return -1;
    }
    e = calloc(1, sizeof(*e));
    path = (*env)->GetStringUTFChars(env, fname, NULL);
    e->file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, fname, path);
    if (!e->file) {
        free(e);
        throw_io(env, "cannot create file");
        return -1;
    }
    vorbis_info_init(&e->vi);
    if (vorbis_encode_init_vbr(&e->vi, channels, rate, quality)) {
        vorbis_info_clear(&e->vi);
        fclose(e->file);
        free(e);
        throw_io(env, "unsupported encoder parameters");
        return -1;
    }
    vorbis_analysis_init(&e->vd, &e->vi);
    vorbis_block_init(&e->vd, &e->vb);
    ogg_stream_init(&e->os, rand());
    vorbis_comment_init(&vc);
    vorbis_analysis_headerout(&e->vd, &vc, &head, &comm, &code);
    ogg_stream_packetin(&e->os, &head);
    ogg_stream_packetin(&e->os, &comm);
    ogg_stream_packetin(&e->os, &code);
    vorbis_comment_clear(&vc);
    if (write_pages(e, 1)) {
        enc_close(e);
        throw_io(env, "cannot write file");
        return -1;
    }
    encs[idx] = e;
    return idx;
}

/* Returns the length encoded so far, in seconds. */
JNIEXPORT jdouble JNICALL Java_com_galsalio_android_recorder_Encoder_encode(JNIEnv *env,
        jobject self, jint idx, jshortArray buffer, jint off, jint len)
{
    Enc *e = get_slot(env, (void **)encs, idx);
    int ch, frames, i, c;
    jshort *pcm;
    float **dst;

    if (!e)
        return 0;
    ch = e->vi.channels;
    frames = len / ch;
    if (frames <= 0) /* writing 0 frames would end the stream */
        return (double)e->frames / e->vi.rate;
    pcm = malloc(sizeof(jshort) * frames * ch);
    (*env)->GetShortArrayRegion(env, buffer, off, frames * ch, pcm);
    if ((*env)->ExceptionCheck(env)) {
        free(pcm);
        return 0;
    }
    dst = vorbis_analysis_buffer(&e->vd, frames);
    for (i = 0; i < frames; i++)
        for (c = 0; c < ch; c++)
            dst[c][i] = pcm[i * ch + c] / 32768.0f;
    free(pcm);
    vorbis_analysis_wrote(&e->vd, frames);
    if (drain(e))
        throw_io(env, "cannot write file");
    e->frames += frames;
    return (double)e->frames / e->vi.rate;
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_Encoder_close(JNIEnv *env,
        jobject self, jint idx)
{
    Enc *e = get_slot(env, (void **)encs, idx);

    if (!e)
        return;
    encs[idx] = NULL;
    if (enc_close(e))
        throw_io(env, "cannot finish file");
}

JNIEXPORT jint JNICALL Java_com_galsalio_android_recorder_Decoder_create(JNIEnv *env,
        jobject self, jstring fname, jobject info)
{
    int idx = free_slot((void **)decs);
    OggVorbis_File *vf;
    vorbis_info *vi;
    const char *path;
    int err;

    if (idx < 0) {
        throw_io(env, "too many open streams");
        return -1;
    }
    vf = malloc(sizeof(*vf));
    path = (*env)->GetStringUTFChars(env, fname, NULL);
    err = ov_fopen(path, vf);
    (*env)->ReleaseStringUTFChars(env, fname, path);
    if (err) {
        free(vf);
        throw_io(env, "cannot open ogg vorbis file");
        return -1;
    }
    vi = ov_info(vf, -1);
    (*env)->SetIntField(env, info, field(env, info, "channels", "I"), vi->channels);
    (*env)->SetIntField(env, info, field(env, info, "sampleRate", "I"), vi->rate);
    (*env)->SetLongField(env, info, field(env, info, "length", "J"), ov_pcm_total(vf, -1));
    decs[idx] = vf;
    return idx;
}

/* Reads up to len samples; returns -1 at the end of the stream. */
JNIEXPORT jint JNICALL Java_com_galsalio_android_recorder_Decoder_readStreamIdx(JNIEnv *env,
        jobject self, jint idx, jshortArray buffer, jint off, jint len)
{
    OggVorbis_File *vf = get_slot(env, (void **)decs, idx);
    int ch, got = 0, section;
    jshort *pcm;
    long n;

    if (!vf)
        return -1;
    ch = ov_info(vf, -1)->channels;
    pcm = malloc(sizeof(jshort) * (len > 0 ? len : 1));
    while (len - got >= ch) {
        n = ov_read(vf, (char *)(pcm + got), (len - got) / ch * ch * 2, BIG_ENDIAN_HOST, 2, 1,
                &section);
        if (n == OV_HOLE)
            continue;
        if (n < 0) {
            free(pcm);
            throw_io(env, "corrupt ogg vorbis data");
            return -1;
        }
        if (n == 0)
            break;
        got += n / 2;
    }
    (*env)->SetShortArrayRegion(env, buffer, off, got, pcm);
    free(pcm);
    return got > 0 ? got : -1;
}

JNIEXPORT void JNICALL Java_com_galsalio_android_recorder_Decoder_closeStreamIdx(JNIEnv *env,
        jobject self, jint idx)
{
    OggVorbis_File *vf = get_slot(env, (void **)decs, idx);

    if (!vf)
        return;
    decs[idx] = NULL;
    ov_clear(vf);
    free(vf);
}
