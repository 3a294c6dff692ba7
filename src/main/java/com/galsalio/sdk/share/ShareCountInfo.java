/*
 * Keeps per-app share statistics in parallel lists that stay the same length, where an app's index
 * in packages is its id in counts and timestamps and the value stored in history; the JsonProperty
 * fields are what gets saved and restored as JSON.
 */
package com.galsalio.sdk.share;

import com.galsalio.sdk.json.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ShareCountInfo {
	private static final int MAX_HISTORY_SIZE = 20;
	
	@JsonProperty public List<String> packages = new ArrayList<String>();
	@JsonProperty private List<Integer> counts = new ArrayList<Integer>();
	@JsonProperty private List<Long> timestamps = new ArrayList<Long>();
	/**
	 * Ids of the most recent shares, oldest first, capped at MAX_HISTORY_SIZE by dropping the
	 * front.
	 */
	@JsonProperty private List<Integer> history = new ArrayList<Integer>();
	
	public void add(String uniqueAppId) {
		int id;
		if (packages.contains(uniqueAppId)) {
			id = packages.indexOf(uniqueAppId);
			counts.set(id, counts.get(id) + 1);
			timestamps.set(id, System.currentTimeMillis());
		}
		else {
			// A new app gets the next index, keeping the lists aligned.
			id = packages.size();
			packages.add(uniqueAppId);
			counts.add(1);
			timestamps.add(System.currentTimeMillis());
		}
		history.add(id);
		
		if (history.size() > MAX_HISTORY_SIZE) {
			history.remove(0);
		}
	}
	
	public int getCount(String uniqueAppId) {
		int id = packages.indexOf(uniqueAppId);
		return (id < 0) ? 0 : counts.get(id);
	}
	
	public long getLastShareTime(String uniqueAppId) {
		int id = packages.indexOf(uniqueAppId);
		return (id < 0) ? 0 : timestamps.get(id);
	}
	
	public int getCountInHistory(String uniqueAppId, int historySize) {
		int count = 0;
		
		int id = packages.indexOf(uniqueAppId);
		if (id >= 0) {
			// Only the last historySize entries are scanned: with 15 entries and historySize 10
			// the loop starts at index 5, and a larger window starts at 0.
			int i = history.size() - historySize;
			if (i < 0) i = 0;
			
			for (; i < history.size(); i++) {
				// The Integer is unboxed, so this compares values, not references.
				if (history.get(i) == id) {
					count++;
				}
			}
		}
		
		return count;
	}
}
