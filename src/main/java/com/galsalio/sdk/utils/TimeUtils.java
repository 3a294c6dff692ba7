/*
 * Converts a millisecond duration to text: zero-padded hh:mm:ss, or whole hours only.
 */
package com.galsalio.sdk.utils;

public class TimeUtils {
	
	/**
	 * Makes a human readable time given a milliseconds
	 */
	public static String readableTime(long timeInMs)
	{
		StringBuilder sb = new StringBuilder();
		
		//hh:
		final long numHours = timeInMs / (1000 * 60 * 60);
		// Padding only ever adds one zero, so 100 or more hours print in full; e.g. 3,723,000 ms
		// gives 01:02:03.
		if(numHours<10)
			sb.append("0");
		sb.append(numHours);
		sb.append(":");

		//mm:
		final long numMins = (timeInMs - (1000 * 60 * 60 * numHours)) / (1000 * 60);
		// Minutes left after removing whole hours, 0 to 59 for non-negative input.
		if(numMins<10)
			sb.append("0");
		sb.append(numMins);
		sb.append(":");
		
		//ss
		final long numSecs = (timeInMs - (1000 * 60 * 60 * numHours) - (1000 * 60 * numMins)) / 1000;
		// Seconds left after removing hours and minutes; the millisecond remainder is dropped.
		if(numSecs<10)
			sb.append("0");
		sb.append(numSecs);
		return sb.toString();
	}
	
	public static String readableTimeInHrs(long timeInMs)
	{		
		//hh:
		final long numHours = timeInMs / (1000 * 60 * 60);
		
		// Truncates, e.g. 5,399,999 ms gives "1".
		return "" + numHours;
	}
}
