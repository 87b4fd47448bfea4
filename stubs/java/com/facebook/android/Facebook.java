package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook Android SDK's Facebook client (com.facebook.android), which can't be
 * had: a plain sign-in service. authorize signs in at once as the stand-in's one account, whose
 * access token is "facebook:" followed by its Facebook id; the app API server stand-in knows that
 * account. No dialog is shown and nothing waits for an activity result.
 */
public class Facebook {

	/** The Facebook id of the stand-in's account (a user of stubs/resources/stubs/app.json). */
	public static final String ACCOUNT_ID = "100001";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (appId == null || appId.isEmpty()) {
			listener.onFacebookError(new FacebookError("No application id"));
			return;
		}
		accessToken = "facebook:" + ACCOUNT_ID;
		listener.onComplete(tokenBundle());
	}

	/** Finishes a sign-in that waits for an activity result; the stand-in's sign-in never waits. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Tells the listener the current token when signed in; returns whether it did. */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		if (accessToken == null) {
			return false;
		}
		listener.onComplete(tokenBundle());
		return true;
	}

	public String getAccessToken() {
		return accessToken;
	}

	private Bundle tokenBundle() {
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		return values;
	}
}
