package com.lanvevel.tellenia.lib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A place's details from the app API server, in the shape of the network it comes from:
 * Foursquare's answer wraps the place in "venue", Facebook's does not. The listener is told on the
 * main thread, and only when the place loaded.
 */
public class Place {

	/** The order matters: the "placeNetwork" preference holds the index. */
	public enum PlaceNetwork {
		Foursquare, Facebook
	}

	public interface PlaceListener {
		void didLoadPlace(JsonObject place);
	}

	private PlaceNetwork network = PlaceNetwork.Foursquare;
	private String id;
	private PlaceListener listener;

	public Place network(PlaceNetwork network) {
		this.network = network;
		return this;
	}

	public Place id(String id) {
		this.id = id;
		return this;
	}

	public Place listener(PlaceListener listener) {
		this.listener = listener;
		return this;
	}

	public void execute() {
		new ServerRequest().path("place/info.json").method(ServerRequest.Method.GET)
				.param("network", network.name()).param("id", id)
				.listener(new ServerRequest.ServerRequestListener() {
					public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
						if (response.isJsonObject() && listener != null) {
							listener.didLoadPlace(response.getAsJsonObject());
						}
					}

					public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
					}

					public void serverRequestDidFail() {
					}
				}).execute();
	}
}
