/* vocoder library: shared helpers of the Vocoder and PitchTracker natives. */
#ifndef VOCODER_H
#define VOCODER_H

/* Decodes a whole Ogg Vorbis file to mono floats; NULL on failure. */
float *load_mono(const char *path, long *len, int *rate);

#endif
