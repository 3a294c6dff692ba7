package com.galsalio.sdk.utils;

/**
 * Linear interpolation and range mapping.
 */
public class MathUtils {

	/** The value at t between a (t = 0) and b (t = 1). */
	public static float interpolate(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/** Maps value linearly from inMin..inMax onto outMin..outMax. */
	public static float transformRange(float value, float inMin, float inMax, float outMin, float outMax) {
		return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
	}

	/**
	 * Maps value from inMin..inMax onto the whole numbers outMin..outMax-1 (equal slices; inMax
	 * falls in the last one), e.g. an index into a list of outMax entries.
	 */
	public static int transformToIntRange(float value, float inMin, float inMax, int outMin, int outMax) {
		int i = (int) Math.floor(transformRange(value, inMin, inMax, outMin, outMax));
		return Math.max(outMin, Math.min(outMax - 1, i));
	}
}
