/*
 * Checks FileUtils' cache-file helpers and its check for remote URIs, plus
 * MathUtils.transformToIntRange, using the application context that Robolectric provides. The
 * first test writes, overwrites, reads and deletes a file and checks isURIExists along the way.
 */
package com.galsalio.sdk.utils;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void cacheFilesAreWrittenAndReadBackAndMissingOnesAreNull() {
        Context ctx = RuntimeEnvironment.getApplication();
        // makeFile creates the parent folder but not the file, so readFile returns null at first.
        File file = FileUtils.makeFile(ctx, "shop", "shop.json");
        assertTrue(file.getParentFile().isDirectory());
        assertNull(FileUtils.readFile(file));

        assertTrue(FileUtils.writeFile(file, "{\"ä\":1}"));
        // The second write replaces the first instead of appending to it, so "{}" is what is read
        // back.
        assertTrue(FileUtils.writeFile(file, "{}"));
        assertEquals("{}", FileUtils.readFile(file));
        assertTrue(FileUtils.isURIExists(ctx, file.getAbsolutePath()));
        assertTrue(FileUtils.isURIExists(ctx, Uri.fromFile(file).toString()));
        assertTrue(file.delete());
        assertFalse(FileUtils.isURIExists(ctx, file.getAbsolutePath()));
        assertFalse(FileUtils.isURIExists(ctx, null));
    }

    @Test
    public void onlyWebUrisAreRemote() {
        // Only http and https count as remote; a content URI and a path without a scheme do not.
        assertTrue(FileUtils.isRemoteFile(Uri.parse("http://127.0.0.1/a.jpg")));
        assertTrue(FileUtils.isRemoteFile(Uri.parse("https://127.0.0.1/a.jpg")));
        assertFalse(FileUtils.isRemoteFile(Uri.parse("content://media/external/images/1")));
        assertFalse(FileUtils.isRemoteFile(Uri.parse("/sdcard/a.jpg")));
    }

    @Test
    public void levelMapsOntoAValidListIndex() {
        // VocoderEffect picks its carrier file with this: every level -1..1 is a valid index
        assertEquals(0, MathUtils.transformToIntRange(-1f, -1f, 1f, 0, 4));
        // Worked example: 0 is the middle of -1..1 and maps to 2 of 0..4, while 1 maps to 3, so
        // the upper bound 4 is not returned.
        assertEquals(2, MathUtils.transformToIntRange(0f, -1f, 1f, 0, 4));
        assertEquals(3, MathUtils.transformToIntRange(1f, -1f, 1f, 0, 4));
    }
}
