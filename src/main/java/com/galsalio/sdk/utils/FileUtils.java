package com.galsalio.sdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * File helpers: the app's folders (on the external app storage when it is mounted, else in the
 * app's files dir), text files in UTF-8, and checks on URIs.
 */
public class FileUtils {

	private static final String TAG = DefaultLogger.makeLogTag(FileUtils.class);

	public static boolean checkSdCardIsAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The folder of this name in the app's storage, created if missing. */
	public static File makeDir(Context context, String dirName) {
		File base = checkSdCardIsAvailable() ? context.getExternalFilesDir(null) : null;
		if (base == null) base = context.getFilesDir();
		File dir = new File(base, dirName);
		if (!dir.exists() && !dir.mkdirs()) {
			DefaultLogger.w(TAG, "Unable to create dir " + dir);
		}
		return dir;
	}

	/** A file in the folder of this name (see makeDir); the file itself is not created. */
	public static File makeFile(Context context, String dirName, String fileName) {
		return new File(makeDir(context, dirName), fileName);
	}

	/** The file's text, or null when it can't be read. */
	public static String readFile(File file) {
		try {
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			DefaultLogger.e(TAG, "Unable to read " + file, e);
			return null;
		}
	}

	/** Replaces the file's content with the text; false when it can't be written. */
	public static boolean writeFile(File file, String text) {
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
			out.write(text == null ? "" : text);
			return true;
		} catch (IOException e) {
			DefaultLogger.e(TAG, "Unable to write " + file, e);
			return false;
		} finally {
			if (out != null) try { out.close(); } catch (IOException ignored) { }
		}
	}

	/** This app's log lines (logcat), or an empty text when they can't be read. */
	public static String readLogFile() {
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			return readStream(process.getInputStream());
		} catch (Exception e) {
			DefaultLogger.e(TAG, "Unable to read the log", e);
			return "";
		}
	}

	/** True for http(s) URIs, which have to be downloaded before use. */
	public static boolean isRemoteFile(Uri uri) {
		String scheme = uri == null ? null : uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** Whether a content URI has a row, or a file path or file URI names an existing file. */
	public static boolean isURIExists(Context context, String uriStr) {
		if (uriStr == null || uriStr.length() == 0) return false;
		Uri uri = Uri.parse(uriStr);
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				return cursor != null && cursor.getCount() > 0;
			} catch (Exception e) {
				return false;
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		String path = uri.getScheme() == null ? uriStr : uri.getPath();
		return path != null && new File(path).exists();
	}

	/** The file path of a media store URI; a file URI gives its path; null when unknown. */
	public static String getPathFromMediaUri(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null) return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private static String readStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) > 0) sb.append(buf, 0, n);
			return sb.toString();
		} finally {
			reader.close();
		}
	}
}
