/*
 * Signs in to Facebook through the app's shared client and hands its access token to Network's
 * enable flow, or reports failure.
 */
package com.lanvevel.tellenia.lib.network;

import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.lib.Network;

/** Facebook: signs in through the shared Facebook client, BaseActivity.facebook. */
public class Network_Facebook extends Network {

	@Override
	protected String ref() {
		return "facebook";
	}

	@Override
	protected void authorize(final Authorized done) {
		BaseActivity.initFacebook();
		// The sign-in asks for e-mail and check-in permissions and shows its dialog over
		// BaseActivity.current.
		BaseActivity.facebook.authorize(BaseActivity.current, new String[] { "email", "publish_checkins", "user_checkins", "friends_checkins" }, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				// The token is read from the client once sign-in completes, not from the values
				// bundle.
				done.authorized(BaseActivity.facebook.getAccessToken());
			}

			public void onFacebookError(FacebookError e) {
				done.failed();
			}
		});
	}
}
