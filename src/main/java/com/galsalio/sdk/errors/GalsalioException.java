package com.galsalio.sdk.errors;

/**
 * A failed SDK call, carrying the ErrorMessage to show for it.
 */
public class GalsalioException extends Exception {

	private final ErrorMessage error;

	public GalsalioException(ErrorMessage error) {
		super(String.valueOf(error));
		this.error = error;
	}

	public ErrorMessage getError() {
		return error;
	}
}
