/*
 * Plain holder pairing a followed user name with the timestamp string of when following began.
 */
package com.galsalio.sdk.models;

public class GalsalioUserFollowing {

	public String followingSince;
	public String followingUName;
	
	public GalsalioUserFollowing(String timeStamp, String uname) {
		
		this.followingSince = timeStamp;
		this.followingUName = uname;
		
	}
}
