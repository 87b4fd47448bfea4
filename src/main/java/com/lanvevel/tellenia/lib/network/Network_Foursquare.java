package com.lanvevel.tellenia.lib.network;

import com.lanvevel.tellenia.lib.Network;

/** Foursquare: its sign-in handshake goes through the app API server. */
public class Network_Foursquare extends Network {

	@Override
	protected String ref() {
		return "foursquare";
	}

	@Override
	protected void authorize(Authorized done) {
		authorizeThroughServer(done);
	}
}
