package com.galsalio.sdk.network.ws;

/**
 * A mutable string shared by reference: the security token is put into calls before
 * authentication and read when each call is serialized.
 */
public class StringWrapper {

	private String value;

	public void setToken(String token) {
		value = token;
	}

	public boolean isSet() {
		return value != null;
	}

	@Override
	public String toString() {
		return value;
	}
}
