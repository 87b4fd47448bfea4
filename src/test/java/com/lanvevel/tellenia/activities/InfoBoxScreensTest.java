/*
 * Opens the user profile and place screens that the map's info box and own location pin lead to,
 * and checks what they show once their server calls have answered. A check-in fetched from the
 * server is put in the info box with showInfo, a button in the box starts the next screen, and
 * Screens.open starts it as Android would before await polls its labels. The last test starts both
 * screens straight from intents: one for a place of another network and one for a profile that
 * can't be loaded.
 */
package com.lanvevel.tellenia.activities;

import static com.lanvevel.tellenia.Screens.click;
import static com.lanvevel.tellenia.Screens.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;

import com.google.android.maps.Overlay;
import com.google.gson.JsonObject;
import com.lanvevel.tellenia.Screens;
import com.lanvevel.tellenia.activities.map.MapOverlay;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.tellenia.android.snapp.edinburgh.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The screens the map's info box and the user's own pin open: a user's profile and a place's info. */
public class InfoBoxScreensTest extends MapScreenTestBase {

	/** Ben's check-in at the Assembly Rooms, as the map gets it from the server. */
	private JsonObject bensCheckin() throws InterruptedException {
		// A live server answer; if the server can't be reached, reply gives JsonNull and
		// getAsJsonObject throws.
		return Screens.reply(new ServerRequest().path("checkin/1/info.json")).getAsJsonObject();
	}

	/**
	 * Reads the index-th row of the check-in table as "check-in / comment", e.g. "Usher Hall /
	 * Proms night" on the own profile.
	 */
	private static String row(View screen, int index) {
		View row = ((TableLayout) screen.findViewById(R.id.checkin_table)).getChildAt(index);
		return ((android.widget.TextView) row.findViewById(R.id.lbl_checkin)).getText() + " / "
				+ ((android.widget.TextView) row.findViewById(R.id.lbl_checkin_comment)).getText();
	}

	@Test
	public void aUsersProfileOpensFromTheInfoBoxAndFromTheOwnPin() throws Exception {
		open();
		fix(55.9500, -3.1950);
		activity.showInfo(null, bensCheckin());
		click(activity, R.id.btn_viewprofile);
		final UserProfileActivity ben = Screens.open(activity);
		// The profile fills in after its server call, so the test polls the name label.
		await(() -> text(ben, R.id.lbl_name).equals("Ben Reid"));
		assertEquals("Assembly Rooms / The queue is already round the block", row(ben.getWindow().getDecorView(), 0));

		// The own location pin is the MapOverlay whose first item has the snippet you; showing its
		// info leads to the user's own profile.
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof MapOverlay && "you".equals(((MapOverlay) overlay).getItem(0).getSnippet())) {
				activity.showInfo(((MapOverlay) overlay).getItem(0));
			}
		}
		final UserProfileActivity own = Screens.open(activity);
		await(() -> text(own, R.id.lbl_name).equals("Ana Fraser"));
		assertEquals("Usher Hall / Proms night", row(own.getWindow().getDecorView(), 0));
	}

	@Test
	public void aPlacesInfoOpensFromTheInfoBox() throws Exception {
		open();
		fix(55.9500, -3.1950);
		activity.showInfo(null, bensCheckin());
		click(activity, R.id.btn_locationinfo);
		final LocationActivity place = Screens.open(activity);
		await(() -> text(place, R.id.lbl_placename).equals("Assembly Rooms"));
		// Name and rows can arrive separately, so row 0 is read only once the table holds exactly
		// one row.
		await(() -> ((TableLayout) place.findViewById(R.id.checkin_table)).getChildCount() == 1);
		assertEquals("54 George Street, Edinburgh", text(place, R.id.lbl_placeaddress));
		assertEquals("Ben Reid / The queue is already round the block", row(place.getWindow().getDecorView(), 0));
	}

	@Test
	public void aFacebookPlaceIsReadInItsShapeAndAProfileThatCantBeLoadedSaysSo() throws Exception {
		// Started directly with a network and a place id, with no map in between.
		Intent place = new Intent(app, LocationActivity.class).putExtra("place_network", "Facebook").putExtra("place_id", "148410531843521");
		final LocationActivity pleasance = Robolectric.buildActivity(LocationActivity.class, place).setup().get();
		await(() -> text(pleasance, R.id.lbl_placename).equals("Pleasance Courtyard"));
		assertEquals("60 Pleasance, Edinburgh", text(pleasance, R.id.lbl_placeaddress));

		// Fiona is a Facebook friend, and Ana has not linked Facebook.
		Intent fiona = new Intent(app, UserProfileActivity.class).putExtra("user_id", "100002-facebook");
		final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, fiona).setup().get();
		// When the profile can't load, the failure text takes the name label's place.
		await(() -> text(profile, R.id.lbl_name).equals("This profile could not be loaded."));
	}
}
