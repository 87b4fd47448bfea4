package com.lanvevel.tellenia.lib.network;

import com.lanvevel.tellenia.lib.Network;

/** Twitter: its sign-in handshake goes through the app API server. */
public class Network_Twitter extends Network {

	@Override
	protected String ref() {
		return "twitter";
	}

	@Override
	protected void authorize(Authorized done) {
		authorizeThroughServer(done);
	}
}
