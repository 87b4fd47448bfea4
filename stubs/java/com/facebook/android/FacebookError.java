package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's FacebookError (com.facebook.android), which can't be
 * had: an error the sign-in service reports.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
