/*
 * Opens settings from the map's menu and walks each sub-screen, checking the preference each
 * choice writes and the label it then shows. List dialogs are answered by pick, which clicks a row
 * of the latest dialog's ListView. The auto check-in test follows the map activity's timer and,
 * once the map screen is destroyed, the background service it starts. The profile test returns a
 * picked photo as an activity result and reads the saved profile back from the stub server.
 */
package com.lanvevel.tellenia.activities.settings;

import static com.lanvevel.tellenia.Screens.click;
import static com.lanvevel.tellenia.Screens.text;
import static com.lanvevel.tellenia.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lanvevel.tellenia.AutoCheckinService;
import com.lanvevel.tellenia.Screens;
import com.lanvevel.tellenia.activities.MapScreenTestBase;
import com.lanvevel.tellenia.lib.AutoCheckin;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.tellenia.android.snapp.edinburgh.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The settings screen from the map's menu and the screens it opens. */
public class SettingsScreensTest extends MapScreenTestBase {

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Opens the settings screen through the map's options menu and returns the activity
	 * Screens.open gives for it.
	 */
	private SettingsActivity settings() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.settings);
		return Screens.open(activity);
	}

	/** Picks a row of the list dialog the screen opened last. */
	private static void pick(int position) {
		// Takes the ListView as the first child of the dialog's content view. The position is
		// passed as both position and id, and idling then runs any work the click handler posted.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, position, position);
		Screens.idle();
	}

	@Test
	public void autoCheckInSettingsStartAndStopTheMapsTimerAndTheServiceChecksInInTheBackground() throws Exception {
		open();
		fix(55.9531, -3.1989); // at the Assembly Rooms, one of Ana's auto check-in places
		// Clearing the static place id makes the later wait see a check-in from this test, not one
		// left over from another test.
		AutoCheckin.current_placeId = null;
		SettingsActivity settings = settings();
		click(settings, R.id.opt_autocheckin);
		SettingsAutoCheckinActivity auto = Screens.open(settings);
		click(auto, R.id.opt_autocheckin_interval);
		// Row 1 of the interval list stores 300000 ms, which is 5 × 60 000, and labels it "5
		// mins".
		pick(1);
		assertEquals(300000, preferences().getInt("autocheckinInterval", 0));
		assertEquals("5 mins", text(auto, R.id.lbl_autocheckininterval));

		preferences().edit().putInt("autocheckinInterval", 100).commit(); // short, so the timers fire in the test
		// Turning auto check-in on writes both the boolean and its "yes" string form.
		click(auto, R.id.autocheckin_toggle);
		assertTrue(preferences().getBoolean("enableAutoCheckin", false));
		assertEquals("yes", preferences().getString("enableAutoCheckinStr", null));
		await(() -> "4b0588e1f964a520f5c322e3".equals(AutoCheckin.current_placeId));

		click(auto, R.id.autocheckin_toggle);
		assertEquals("no", preferences().getString("enableAutoCheckinStr", null));
		// Turning it off clears the map activity's autoCheckinTimer field, read by reflection.
		// Turning it on again recreates it.
		assertNull(ReflectionHelpers.getField(activity, "autoCheckinTimer"));

		click(auto, R.id.autocheckin_toggle);
		assertNotNull(ReflectionHelpers.getField(activity, "autoCheckinTimer"));
		screen.pause().stop().destroy(); // the app leaves the front and the map screen goes
		screen = null;
		// With auto check-in on, the map screen going away must have started AutoCheckinService.
		// The test builds that service from the recorded intent and delivers a start command with
		// flags 0 and startId 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AutoCheckinService.class.getName(), started.getComponent().getClassName());
		ServiceController<AutoCheckinService> service = Robolectric.buildService(AutoCheckinService.class, started).create().startCommand(0, 1);
		fix(55.9476, -3.1812); // at the Pleasance Courtyard
		// After the move only the service is left to check in, so the new place id proves it ran
		// in the background.
		await(() -> "4b058807f964a520d6bd22e3".equals(AutoCheckin.current_placeId));
		// Destroying the service stops its work before the next test.
		service.destroy();
	}

	@Test
	public void theSettingsListsWriteTheirPreferencesAndTrackingIsSwitched() throws Exception {
		open();
		SettingsActivity settings = settings();
		click(settings, R.id.opt_checkin_reload_interval);
		pick(1);
		// Row 1 of the reload list stores 30000 ms, labelled "30 secs".
		assertEquals(30000, preferences().getInt("checkinReloadInterval", 0));
		assertEquals("30 secs", text(settings, R.id.lbl_checkin_reload_interval));
		click(settings, R.id.opt_maptype);
		pick(0);
		// The default of 1 makes a read of 0 prove that pick(0) wrote the value. The place network
		// check below works the same way.
		assertEquals(0, preferences().getInt("mapType", 1));
		assertEquals("Standard", text(settings, R.id.lbl_maptype));
		click(settings, R.id.opt_placenetwork);
		pick(0);
		assertEquals(0, preferences().getInt("placeNetwork", 1));
		click(settings, R.id.opt_ads_radius);
		// Row 2 of the radius list stores 50, shown as "50m".
		pick(2);
		assertEquals(50, preferences().getInt("adwhere_radius", 0));
		assertEquals("50m", text(settings, R.id.textViewAdsRadius));
		click(settings, R.id.opt_about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		click(settings, R.id.opt_help);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		click(settings, R.id.opt_tracking);
		Activity tracking = Screens.open(settings);
		// Each read uses the default opposite to the expected value, so both toggles are proved to
		// write.
		click(tracking, R.id.tracking_toggle);
		assertTrue(preferences().getBoolean("enableTracking", false));
		click(tracking, R.id.tracking_toggle);
		assertFalse(preferences().getBoolean("enableTracking", true));
	}

	@Test
	public void theProfileScreenSavesTheNamesAndPhotoToTheServer() throws Exception {
		open();
		SettingsActivity settings = settings();
		click(settings, R.id.opt_profile);
		final SettingsProfileActivity profile = Screens.open(settings);
		assertEquals("Ana", text(profile, R.id.field_firstname));
		type(profile, R.id.field_firstname, "Anna");

		click(profile, R.id.opt_profilephoto);
		// The photo picker is started for a result, and its intent is kept so the test can answer
		// it.
		Intent pickPhoto = shadowOf(profile).getNextStartedActivityForResult().intent;
		File photo = new File(app.getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Writes an 8 by 8 PNG into the cache directory to serve as the picked image.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(profile).receiveResult(pickPhoto, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		click(profile, R.id.btn_save_changes);
		// The screen finishes only after the save, so the wait ends once the server has the
		// changes.
		await(profile::isFinishing);

		// Reads the profile back from the server. The photo URL should end in user 1's path, and
		// the stored UserProfile preference must hold the new first name too.
		JsonObject saved = Screens.reply(new ServerRequest().path("user/profile.json")).getAsJsonObject();
		assertEquals("Anna", saved.get("firstname").getAsString());
		assertTrue(saved.get("profile_photo_url").getAsString().endsWith("/user/1/photo.jpg"));
		assertTrue(preferences().getString("UserProfile", "").contains("Anna"));
	}
}
