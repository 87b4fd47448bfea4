/*
 * Shows a place's details and its recent check-ins by firing two independent requests. A Place
 * lookup on the chosen network fills the name and address labels, and a server request to
 * place/checkins.json fills the check-in table with one row per check-in. Each listener updates
 * its own views, so the two may finish in either order. A failed check-in load hides the spinner
 * and writes its message into the address label. The string helper reads optional JSON fields and
 * is shared by other screens.
 */
package com.lanvevel.tellenia.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.lib.Place;
import com.lanvevel.tellenia.lib.ServerRequest;

/**
 * A place's name, address and recent check-ins, for the "place_network" ("Foursquare" or
 * "Facebook") and "place_id" extras.
 */
public class LocationActivity extends BaseMapActivity {

	private boolean loaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs on every return to the screen, and the flag keeps the two requests from
		// firing again and adding duplicate rows.
		if (!loaded) {
			loaded = true;
			loadPlace(getIntent().getStringExtra("place_network"), getIntent().getStringExtra("place_id"));
		}
	}

	private void loadPlace(String place_network, String place_id) {
		// Any network value other than "Facebook", in any letter case, looks the place up on
		// Foursquare, and so does a missing extra.
		new Place()
			.network("Facebook".equalsIgnoreCase(place_network) ? Place.PlaceNetwork.Facebook : Place.PlaceNetwork.Foursquare)
			.id(place_id)
			.listener(new Place.PlaceListener() {
				public void didLoadPlace(JsonObject place) {
					// Foursquare wraps the place in "venue" and names the street "address".
					JsonObject venue = place.get("venue") != null ? place.getAsJsonObject("venue") : place;
					JsonObject location = venue.get("location") != null ? venue.getAsJsonObject("location") : new JsonObject();
					// Example: a location {"address":"1 High St","city":"Leith"} gives street "1
					// High St", and the label below reads "1 High St, Leith"; with only a city the
					// label reads just the city.
					String street = string(location, location.has("address") ? "address" : "street");
					String city = string(location, "city");
					((TextView) findViewById(R.id.lbl_placename)).setText(string(venue, "name"));
					((TextView) findViewById(R.id.lbl_placeaddress)).setText(street == null ? city : city == null ? street : street + ", " + city);
				}
			}).execute();

		final Activity context = this;
		new ServerRequest()
			.path("place/checkins.json")
			.method(ServerRequest.Method.GET)
			.param("id", place_id)
			.listener(new ServerRequest.ServerRequestListener() {
				public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
					findViewById(R.id.location_loading).setVisibility(View.GONE);
					TableLayout table = (TableLayout) findViewById(R.id.checkin_table);
					for (JsonElement element : response.getAsJsonArray()) {
						JsonObject checkin = element.getAsJsonObject();
						// A check-in without a user gets an empty profile, so the name lookups
						// below still run; a present user object is expected to hold a profile
						// object.
						JsonObject profile = checkin.get("user") == null ? new JsonObject() : checkin.getAsJsonObject("user").getAsJsonObject("profile");
						addCheckinRow(context, table, string(profile, "firstname") + " " + string(profile, "lastname"), string(checkin, "comment"));
					}
				}

				public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
					serverRequestDidFail();
				}

				public void serverRequestDidFail() {
					((TextView) findViewById(R.id.lbl_placeaddress)).setText("Check-ins could not be loaded.");
					findViewById(R.id.location_loading).setVisibility(View.GONE);
				}
			}).execute();
	}

	/** Adds a location_row with a title line and a comment line to the table. */
	static void addCheckinRow(Activity context, TableLayout table, String title, String comment) {
		TableRow row = (TableRow) context.getLayoutInflater().inflate(R.layout.location_row, table, false);
		((TextView) row.findViewById(R.id.lbl_checkin)).setText(title);
		((TextView) row.findViewById(R.id.lbl_checkin_comment)).setText(comment == null ? "" : comment);
		table.addView(row);
	}

	/**
	 * Returns null for a field that is absent or JSON null, otherwise the value as a string, so a
	 * number 42 becomes "42"; callers test for null when building their labels.
	 */
	public static String string(JsonObject object, String name) {
		return (object.get(name) == null || object.get(name).isJsonNull()) ? null : object.get(name).getAsString();
	}
}
