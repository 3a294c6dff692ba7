/*
 * Saves and loads a double array as a binary file: an int count followed by that many doubles, in
 * DataOutputStream's big-endian layout. Both methods report failure through their return value
 * instead of throwing.
 */
package com.galsalio.sdk.models.util;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileReader {
	private static final String TAG = DefaultLogger.makeLogTag(FileReader.class);

    /** Return false on failure. */
	public static boolean writeDoubleArr(File file, double[] values) {
		DataOutputStream output = null;
		try {
			// Append is false, so an existing file is overwritten.
			output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, false)));
			output.writeInt(values.length);
			for(int i = 0; i < values.length; i++) {
				output.writeDouble(values[i]);
			}
			output.flush();
			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			try {
				output.close();
			} catch (Exception e) {
				DefaultLogger.e(TAG, e);
			}
		}
	}

	public static double[] readDoubleArr(File file) {
		DataInputStream input = null;
		try {
			input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			// The leading count sizes the array; three values make a file of 4 + 3 * 8 = 28 bytes.
			int size = input.readInt();
			double[] values = new double[size];
			for(int i = 0; i < size; i++) {
				values[i] = input.readDouble();
			}
			return values;
		}
		catch(Exception e) {
			// Any error, including a file shorter than its count promises, gives null rather than
			// a partial array.
			return null;
		}
		finally {
			try {
				input.close();
			} catch (Exception e) {
				DefaultLogger.e(TAG, e);
			}
		}
	}
}
