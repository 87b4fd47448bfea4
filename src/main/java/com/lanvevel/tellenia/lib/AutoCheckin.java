package com.lanvevel.tellenia.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Checks the user in at a saved auto check-in place when the current fix is within its reach
 * (its "radius" in metres, REACH when it has none), the nearest such place first. It does not
 * check in again while current_placeId is that place, and forgets current_placeId once no saved
 * place is in reach. The places come from the app API server and are kept in the DB, which serves
 * when the server can't be reached.
 */
public class AutoCheckin {

	static final double REACH = 100;

	/** The place the user is checked in at, or null; also kept as "last_placeId". */
	public static String current_placeId = null;

	private final Context context;
	private final SharedPreferences preferences;

	public AutoCheckin(Context context) {
		this.context = context;
		Auth.attach(context);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (current_placeId == null) {
			current_placeId = preferences.getString("last_placeId", null);
		}
	}

	/** Runs once; may be called from any thread. */
	public void run() {
		if (Auth.instance().token() == null) {
			return;
		}
		LocationManager location = LocationManager.instance();
		if (!location.isRunning()) {
			location.init(context);
		}
		location.locate(new LocationManager.LocationManagerListener() {
			public void didDetectLocation(final Loc8rLocation fix) {
				new ServerRequest().path("user/autocheckins.json").method(ServerRequest.Method.GET)
						.listener(new ServerRequest.ServerRequestListener() {
							public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
								new DB(context).storeAutocheckins(response);
								checkin(fix);
							}

							public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
								checkin(fix);
							}

							public void serverRequestDidFail() {
								checkin(fix);
							}
						}).execute();
			}

			public void failedToDetectLocation() {
			}
		});
	}

	private void checkin(Loc8rLocation fix) {
		JsonArray places = new DB(context).getAutocheckins();
		JsonObject nearest = null;
		float nearestDistance = Float.MAX_VALUE;
		for (JsonElement element : places) {
			JsonObject place = element.getAsJsonObject();
			float[] distance = new float[1];
			Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble(), distance);
			double reach = place.get("radius") != null ? place.get("radius").getAsDouble() : REACH;
			if (distance[0] <= reach && distance[0] < nearestDistance) {
				nearest = place;
				nearestDistance = distance[0];
			}
		}
		if (nearest == null) {
			current_placeId = null;
			preferences.edit().remove("last_placeId").commit();
			return;
		}
		final String placeid = nearest.get("placeid").getAsString();
		if (placeid.equals(current_placeId)) {
			return;
		}
		new ServerRequest().path("checkin.json").method(ServerRequest.Method.PUT)
				.param("type", "0")
				.param("placeid", placeid)
				.param("latitude", nearest.get("latitude").getAsString())
				.param("longitude", nearest.get("longitude").getAsString())
				.param("name", nearest.get("name").isJsonNull() ? null : nearest.get("name").getAsString())
				.param("idnetwork", nearest.get("idnetwork").isJsonNull() ? null : nearest.get("idnetwork").getAsString())
				.param("comment", "")
				.param("share", "")
				.listener(new ServerRequest.ServerRequestListener() {
					public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
						current_placeId = placeid;
						preferences.edit().putString("last_placeId", placeid).commit();
					}

					public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
					}

					public void serverRequestDidFail() {
					}
				}).execute();
	}
}
