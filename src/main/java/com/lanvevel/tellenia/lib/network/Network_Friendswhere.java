package com.lanvevel.tellenia.lib.network;

import com.lanvevel.tellenia.lib.Auth;
import com.lanvevel.tellenia.lib.Network;

/**
 * Friendswhere: the app's own e-mail and password account, signed in with Auth.login. Enabling it
 * needs that sign-in; the app API server links it when the user has such an account.
 */
public class Network_Friendswhere extends Network {

	@Override
	protected String ref() {
		return "friendswhere";
	}

	@Override
	protected void authorize(Authorized done) {
		if (Auth.instance().token() == null) {
			done.failed();
		} else {
			done.authorized(null);
		}
	}
}
