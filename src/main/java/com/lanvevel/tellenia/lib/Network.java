package com.lanvevel.tellenia.lib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A network the user can share check-ins with and sign in through. enable signs in with the
 * network, signs in to the app with it when nobody is signed in yet, registers the network with
 * the app API server and stores it in the DB (check-in sharing on). The listener is told on the
 * main thread.
 */
public abstract class Network {

	public interface NetworkListener {
		void networkDidEnable(String ref, JsonObject userInfo);

		void networkDidNotEnable(boolean supressDialogs);
	}

	/** Told the outcome of the network's own sign-in. */
	protected interface Authorized {
		void authorized(String accessToken);

		void failed();
	}

	/** The network's name in the app: "facebook", "twitter", "foursquare", "friendswhere". */
	protected abstract String ref();

	/** Signs in with the network and hands over its access token. */
	protected abstract void authorize(Authorized done);

	public void enable(final NetworkListener listener, final boolean supressDialogs) {
		authorize(new Authorized() {
			public void authorized(final String accessToken) {
				if (Auth.instance().token() != null) {
					register(accessToken, listener, supressDialogs);
					return;
				}
				Auth.instance().loginWithNetwork(Auth.context, ref(), accessToken, new Auth.AuthListener() {
					public void authDidSucceed(JsonObject profile) {
						register(accessToken, listener, supressDialogs);
					}

					public void authDidFail(String message) {
						listener.networkDidNotEnable(supressDialogs);
					}
				});
			}

			public void failed() {
				listener.networkDidNotEnable(supressDialogs);
			}
		});
	}

	/**
	 * The sign-in of networks whose handshake the app API server does: it answers with the access
	 * token of the account the user allowed.
	 */
	protected void authorizeThroughServer(final Authorized done) {
		new ServerRequest().path("network/authorize.json").method(ServerRequest.Method.GET).param("ref", ref())
				.listener(new ServerRequest.ServerRequestListener() {
					public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
						JsonElement token = response.isJsonObject() ? response.getAsJsonObject().get("access_token") : null;
						if (token != null && token.isJsonPrimitive()) {
							done.authorized(token.getAsString());
						} else {
							done.failed();
						}
					}

					public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
						done.failed();
					}

					public void serverRequestDidFail() {
						done.failed();
					}
				}).execute();
	}

	private void register(String accessToken, final NetworkListener listener, final boolean supressDialogs) {
		new ServerRequest().path("user/network.json").method(ServerRequest.Method.PUT).param("ref", ref())
				.param("access_token", accessToken)
				.listener(new ServerRequest.ServerRequestListener() {
					public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
						new DB(Auth.context).storeNetwork(ref());
						listener.networkDidEnable(ref(), response.isJsonObject() ? response.getAsJsonObject() : new JsonObject());
					}

					public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
						listener.networkDidNotEnable(supressDialogs);
					}

					public void serverRequestDidFail() {
						listener.networkDidNotEnable(supressDialogs);
					}
				}).execute();
	}
}
