package com.galsalio.sdk.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Builds the ffmpeg argument lists (without the binary name) that the app runs through
 * FFMPEGWrapper.
 */
public class FFMPEGUtils {

    /** The key colour of rendered clips that come without an alpha mask. */
    private static final String KEY_COLOR = "0x00FF00";

    /**
     * The video id is the file name of the URL without its extension, e.g.
     * "http://host/movies/abc.mp4?x=1" gives "abc".
     */
    public static String getVideoIdFromUrl(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Puts the clip on a solid background of the given colour ("#RRGGBB") and writes it as an
     * MPEG-TS stream, which can be played while it is still being written. The clip's own
     * background is cut out with its alpha mask when one was downloaded to the cache
     * ("<id>_alpha.mp4"), else keyed out by colour with the given similarity in percent; blend
     * softens the keyed edges.
     */
    public static String[] formFFMPEGTransparencyCommand(double similarity, String backgroundColor, String clipUrl,
                                                         boolean blend, String outputPath, Context context) {
        String color = "0x" + backgroundColor.replace("#", "");
        File alpha = new File(context.getCacheDir(), getVideoIdFromUrl(clipUrl) + "_alpha.mp4");
        String background = "color=c=" + color + ":s=16x16";
        String filter;
        if (alpha.exists()) {
            filter = "[1:v]format=gray[mask];[0:v][mask]alphamerge[fg];"
                    + "[2:v][fg]scale2ref[bg][fg2];[bg][fg2]overlay=shortest=1,format=yuv420p[out]";
            return new String[]{"-y", "-i", clipUrl, "-i", alpha.getAbsolutePath(), "-f", "lavfi", "-i", background,
                    "-filter_complex", filter, "-map", "[out]", "-map", "0:a?", "-f", "mpegts", outputPath};
        }
        filter = String.format(Locale.US, "[0:v]colorkey=%s:%.2f:%.2f[fg];", KEY_COLOR, similarity / 100.0, blend ? 0.1 : 0.0)
                + "[1:v][fg]scale2ref[bg][fg2];[bg][fg2]overlay=shortest=1,format=yuv420p[out]";
        return new String[]{"-y", "-i", clipUrl, "-f", "lavfi", "-i", background,
                "-filter_complex", filter, "-map", "[out]", "-map", "0:a?", "-f", "mpegts", outputPath};
    }

    /** Writes the sound track of a recorded video as Ogg Vorbis. */
    public static String[] formFFMPEGExtractAudioCommand(String inputVideo, String outputAudio) {
        return new String[]{"-y", "-i", inputVideo, "-vn", "-acodec", "libvorbis", outputAudio};
    }

    /** Writes the first frame of a video as an image. */
    public static String[] formFFMPEGExtractThumbnail(String inputVideo, String outputImage) {
        return new String[]{"-y", "-i", inputVideo, "-frames:v", "1", outputImage};
    }
}
