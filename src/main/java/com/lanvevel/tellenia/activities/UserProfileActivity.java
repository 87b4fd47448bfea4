/*
 * Loads one profile from user/profile.json and fills the screen from the reply: the full name, the
 * photo fetched on a background thread, and a table row per check-in. The request runs once, on
 * the first resume. A failed request hides the spinner and puts an error text in the name label.
 */
package com.lanvevel.tellenia.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.lib.ServerRequest;

/**
 * A user's profile and check-ins. The "user_id" extra is a user id, or a network user as
 * "networkid-network"; without it the signed-in user is shown.
 */
public class UserProfileActivity extends BaseMapActivity {

	private boolean loaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag keeps a later resume from fetching again and adding the check-in rows twice.
		if (!loaded) {
			loaded = true;
			loadProfile();
		}
	}

	private void loadProfile() {
		final UserProfileActivity context = this;
		final TextView name = (TextView) findViewById(R.id.lbl_name);
		new ServerRequest()
			.path("user/profile.json")
			.method(ServerRequest.Method.GET)
			.param("user_id", getIntent().getStringExtra("user_id"))
			.listener(new ServerRequest.ServerRequestListener() {
				public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
					JsonObject profile = response.getAsJsonObject();
					findViewById(R.id.location_loading).setVisibility(View.GONE);
					String lastname = LocationActivity.string(profile, "lastname");
					// Example: firstname "Ann" with no lastname shows "Ann"; with lastname "Lee"
					// it shows "Ann Lee".
					name.setText(LocationActivity.string(profile, "firstname") + (lastname == null ? "" : " " + lastname));

					String photo = LocationActivity.string(profile, "profile_photo_url");
					if (photo != null) {
						BaseActivity.drawableManager().fetchDrawableOnThread(photo, (ImageView) findViewById(R.id.profile_photo));
					}

					TableLayout table = (TableLayout) findViewById(R.id.checkin_table);
					// Check-ins are optional: an absent or non-array field leaves the table empty
					// instead of failing.
					if (profile.get("checkins") != null && profile.get("checkins").isJsonArray()) {
						for (JsonElement element : profile.getAsJsonArray("checkins")) {
							JsonObject checkin = element.getAsJsonObject();
							String place = LocationActivity.string(checkin, "name");
							// A check-in with no place name is labelled "Shout out".
							LocationActivity.addCheckinRow(context, table, place == null ? "Shout out" : place, LocationActivity.string(checkin, "comment"));
						}
					}
				}

				public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
					serverRequestDidFail();
				}

				public void serverRequestDidFail() {
					findViewById(R.id.location_loading).setVisibility(View.GONE);
					name.setText("This profile could not be loaded.");
				}
			}).execute();
	}
}
