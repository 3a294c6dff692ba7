#!/bin/sh
# Builds the JNI libraries into target/native. Run from the project root:
#   sh src/main/jni/build.sh
set -e
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
OUT=target/native
FLAGS="-O2 -Wall -fPIC -shared -Wl,--no-undefined -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
mkdir -p "$OUT"
gcc $FLAGS -o "$OUT/libgalsalio-encoder.so" src/main/jni/encoder.c \
    -lvorbisfile -lvorbisenc -lvorbis -logg -lm
gcc $FLAGS -o "$OUT/libvocoder.so" src/main/jni/vocoder.c src/main/jni/pitchtracker.c \
    -lvorbisfile -lvorbis -logg -lfftw3f -lm
gcc $FLAGS -o "$OUT/libckfft.so" stubs/native/ckfft.c -lfftw3f -lm
g++ $FLAGS -o "$OUT/libsoundtouch.so" stubs/native/soundtouch.cpp -lSoundTouch
