/*
 * Searches for places near the point given by the "checkinLatitude" and "checkinLongitude" extras
 * and lists them, one tappable row each. Each load, on resume or from the Go button, shows the
 * spinner and hides both the list and the no-results panel. It then sends places.json with the
 * network, the point and the current search text. The reply either fills the table or shows the
 * no-results panel with a message. Tapping a row passes the place's id, name, address and
 * coordinates to the check-in screen for a result.
 */
package com.lanvevel.tellenia.activities.checkin;

import static com.lanvevel.tellenia.activities.LocationActivity.string;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.lib.Place;
import com.lanvevel.tellenia.lib.ServerRequest;

/**
 * Lists the places near the passed point from the chosen place network, optionally filtered by a
 * search text. A picked place opens the check-in screen; its result goes back up through
 * BaseMapActivity.onActivityResult.
 */
public class LocationPickerActivity extends BaseMapActivity {

	private LocationPickerActivity context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationpicker);

		// The Go button reruns the search with whatever text is in the field.
		findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPlaces();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Not when a check-in's result is finishing this screen on its way back to the map.
		if (!isFinishing()) {
			loadPlaces();
		}
	}

	private void loadPlaces() {
		// Read on each call, so a resume repeats the last typed search; an empty field sends an
		// empty query.
		String query = ((EditText) findViewById(R.id.field_search)).getText().toString();
		final LinearLayout loading = (LinearLayout) findViewById(R.id.location_load);
		final LinearLayout noresults = (LinearLayout) findViewById(R.id.noresults);
		final TextView noresults_label = (TextView) findViewById(R.id.noresults_label);
		final ScrollView scroll = (ScrollView) findViewById(R.id.location_scroll);
		final TableLayout table = (TableLayout) findViewById(R.id.results_table);
		loading.setVisibility(View.VISIBLE);
		noresults.setVisibility(View.GONE);
		scroll.setVisibility(View.GONE);

		// The network the settings screen shows: Facebook only when it is enabled and picked.
		boolean fb_enabled = BaseActivity.db.networkEnabled("facebook");
		// The stored index picks from the PlaceNetwork constants in their declared order, with
		// index 1 when no value is stored. Example: Facebook enabled and "placeNetwork" unset
		// gives values()[1]; Facebook disabled always gives values()[0].
		Place.PlaceNetwork network = Place.PlaceNetwork.values()[fb_enabled ? preferences.getInt("placeNetwork", 1) : 0];

		new ServerRequest()
			.path("places.json")
			.method(ServerRequest.Method.GET)
			.param("network", network.name())
			.param("lat", "" + getIntent().getDoubleExtra("checkinLatitude", 0))
			.param("lng", "" + getIntent().getDoubleExtra("checkinLongitude", 0))
			.param("query", query)
			.listener(new ServerRequest.ServerRequestListener() {
				public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
					loading.setVisibility(View.GONE);
					// Clearing first means a repeated search replaces the rows instead of adding
					// to them.
					table.removeAllViews();
					for (JsonElement element : response.getAsJsonArray()) {
						table.addView(row(element.getAsJsonObject(), table));
					}
					// One row is added per element of the reply, so zero children means the reply
					// was an empty array.
					if (table.getChildCount() == 0) {
						noresults_label.setText("No places found");
						noresults.setVisibility(View.VISIBLE);
					} else {
						scroll.setVisibility(View.VISIBLE);
					}
				}

				public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
					serverRequestDidFail();
				}

				public void serverRequestDidFail() {
					loading.setVisibility(View.GONE);
					noresults_label.setText("Places could not be loaded. Please try again.");
					noresults.setVisibility(View.VISIBLE);
				}
			}).execute();
	}

	private TableRow row(final JsonObject place, TableLayout table) {
		TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.locationpicker_row, table, false);
		final String street = string(place, "street");
		final String city = string(place, "city");
		((TextView) row.findViewById(R.id.lbl_placename)).setText(string(place, "name"));
		((TextView) row.findViewById(R.id.lbl_placeaddress)).setText(street == null ? city : city == null ? street : street + ", " + city);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent checkin_intent = new Intent(context, CheckinActivity.class);
				checkin_intent.putExtra("checkinType", CheckinActivity.Type.CHECKIN.ordinal());
				checkin_intent.putExtra("place_id", string(place, "id"));
				checkin_intent.putExtra("place_name", string(place, "name"));
				checkin_intent.putExtra("place_street", street);
				checkin_intent.putExtra("place_city", city);
				// Unlike the text fields, latitude and longitude are read directly, so every place
				// in the reply must carry them.
				checkin_intent.putExtra("place_latitude", place.get("latitude").getAsDouble());
				checkin_intent.putExtra("place_longitude", place.get("longitude").getAsDouble());
				startActivityForResult(checkin_intent, 0);
			}
		});
		return row;
	}
}
