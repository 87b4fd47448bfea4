/*
 * Drives the check-in and shout-out screens from the map. Each test opens the map, gives a
 * location fix, clicks a map button and takes the activity that click started through
 * Screens.open, or builds it directly from an intent. Place lists, check-ins and sign-ins all
 * finish asynchronously, so the tests wait on visible state with await before asserting. Outcomes
 * are read from labels, toasts and dialogs, and from Ana's profile as the app server returns it
 * afterwards. The fix must come before the button click, because a shout-out that gets no location
 * gives up and closes.
 */
package com.lanvevel.tellenia.activities.checkin;

import static com.lanvevel.tellenia.Screens.click;
import static com.lanvevel.tellenia.Screens.text;
import static com.lanvevel.tellenia.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvevel.tellenia.Screens;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.MapScreenTestBase;
import com.lanvevel.tellenia.lib.AutoCheckin;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.tellenia.android.snapp.edinburgh.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Check-in and shout-out from the map: the place picker, the check-in screen and its share toggles. */
public class CheckinScreensTest extends MapScreenTestBase {

	private static final String GILDED_BALLOON = "4b05880bf964a520cbbe22e3";

	/** Ana's check-ins as the server keeps them, newest first. */
	private JsonObject anasLatest() throws InterruptedException {
		// Asks the app server for Ana's profile and takes entry 0 of its checkins array, which is
		// the check-in the test just made. Each call is a fresh request, and an empty array makes
		// get(0) throw.
		JsonElement checkins = Screens.reply(new ServerRequest().path("user/profile.json")).getAsJsonObject().get("checkins");
		return checkins.getAsJsonArray().get(0).getAsJsonObject();
	}

	private static String dialogMessage() {
		// Returns null when no dialog has been shown yet, so await conditions put the expected
		// string first and call equals on it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static int rows(LocationPickerActivity picker) {
		// Rows are added to the results table as places arrive, so the child count is polled
		// rather than read once.
		return ((TableLayout) picker.findViewById(R.id.results_table)).getChildCount();
	}

	private void search(LocationPickerActivity picker, String text) throws InterruptedException {
		// Waits until the loading indicator is GONE, which is when either the result rows or the
		// no-results label are in place.
		type(picker, R.id.field_search, text);
		click(picker, R.id.btn_go);
		await(() -> picker.findViewById(R.id.location_load).getVisibility() == View.GONE);
	}

	/** A shout-out screen to which the camera has returned a 160x80 photo. */
	private CheckinActivity withPhoto() throws Exception {
		open();
		fix(55.9453, -3.1893);
		click(activity, R.id.button_shoutout);
		// The map's click only records the intent it started. Building CheckinActivity from that
		// intent runs the screen as the map would have opened it.
		ActivityController<CheckinActivity> shout = Robolectric.buildActivity(CheckinActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
		// Mounted external storage is set here, before the photo button is pressed, so the camera
		// intent carries an EXTRA_OUTPUT file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(shout.get(), R.id.btn_photo);
		Intent camera = shadowOf(shout.get()).getNextStartedActivityForResult().intent;
		// The screen is paused while the camera runs and resumed after the result arrives. The
		// result is delivered between the two calls, as on a device.
		shout.pause();
		// Writes a 160x80 JPEG to the path named in EXTRA_OUTPUT, as a camera app would, before
		// reporting RESULT_OK.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		shadowOf(shout.get()).receiveResult(camera, Activity.RESULT_OK, null);
		shout.resume();
		idle();
		return shout.get();
	}

	@Test
	public void aCheckInPicksANearbyPlaceAndReachesTheServer() throws Exception {
		open();
		fix(55.9453, -3.1893); // Bristo Square
		click(activity, R.id.button_checkin);
		final LocationPickerActivity picker = Screens.open(activity);
		// Nearby places for this fix load on their own, and the test expects four rows before
		// searching.
		await(() -> rows(picker) == 4);

		// "xyz" matches no place, so the no-results label shows. "gilded" then narrows the list to
		// exactly one row.
		search(picker, "xyz");
		assertEquals(View.VISIBLE, picker.findViewById(R.id.noresults).getVisibility());
		assertEquals("No places found", text(picker, R.id.noresults_label));
		search(picker, "gilded");
		assertEquals(1, rows(picker));
		((TableLayout) picker.findViewById(R.id.results_table)).getChildAt(0).performClick();

		final CheckinActivity checkin = Screens.open(picker);
		assertEquals("Gilded Balloon Teviot", text(checkin, R.id.label_name));
		assertEquals("13 Bristo Square, Edinburgh", text(checkin, R.id.label_address));
		type(checkin, R.id.field_comment, "Front row");
		click(checkin, R.id.btn_checkin);
		// The check-in request is asynchronous, and the screen finishes only once the server has
		// answered. The toast and profile checks rely on that.
		await(checkin::isFinishing);
		assertEquals("You have successfully checked in at Gilded Balloon Teviot", ShadowToast.getTextOfLatestToast());
		assertEquals(GILDED_BALLOON, anasLatest().get("placeid").getAsString());
		assertEquals("Front row", anasLatest().get("comment").getAsString());

		// Going back from the check-in closes the picker as well. Back on the map, AutoCheckin
		// holds the checked-in place's id.
		Screens.back(checkin, picker);
		assertTrue(picker.isFinishing());
		Screens.back(picker, activity);
		assertEquals(GILDED_BALLOON, AutoCheckin.current_placeId);
	}

	@Test
	public void aShoutOutNeedsACommentAndReachesTheServer() throws Exception {
		open();
		fix(55.9453, -3.1893);
		click(activity, R.id.button_shoutout);
		final CheckinActivity shout = Screens.open(activity);
		assertEquals("Shout Out", text(shout, R.id.btn_checkin));
		click(shout, R.id.btn_checkin);
		// Without a comment, the click shows this dialog and sends nothing, so the screen stays
		// open.
		assertEquals("A Comment is required for Shout Outs", dialogMessage());
		assertFalse(shout.isFinishing());

		type(shout, R.id.field_comment, "Who is at Bristo Square?");
		click(shout, R.id.btn_checkin);
		await(shout::isFinishing);
		// The server records the shout-out with type 1 and keeps its comment.
		assertEquals(1, anasLatest().get("type").getAsInt());
		assertEquals("Who is at Bristo Square?", anasLatest().get("comment").getAsString());
	}

	@Test
	public void aShoutOutThatCantFindTheUserSaysSoAndCloses() throws Exception {
		open(); // no fix comes
		// The shout-out screen is started directly with the SHOUTOUT ordinal as its checkinType.
		// No fix has come, so it has no location to use.
		Intent intent = new Intent(app, CheckinActivity.class).putExtra("checkinType", CheckinActivity.Type.SHOUTOUT.ordinal());
		CheckinActivity shout = Robolectric.buildActivity(CheckinActivity.class, intent).setup().get();
		// Advancing the main looper by ten seconds lets the screen's wait for a location run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Failed to get your location", ShadowToast.getTextOfLatestToast());
		assertTrue(shout.isFinishing());
	}

	@Test
	public void aShareToggleTurnsANetworkOnThroughItsSignInAndOffInTheDB() throws Exception {
		open();
		fix(55.9453, -3.1893);
		click(activity, R.id.button_shoutout);
		final CheckinActivity shout = Screens.open(activity);
		final ImageButton twitter = (ImageButton) shout.findViewById(R.id.btn_share_twitter);
		// Twitter sharing starts off, with the button's image drawn at alpha 76. A click goes
		// through the network's sign-in and then draws the image at full alpha 255.
		await(() -> twitter.getImageAlpha() == 76);

		twitter.performClick();
		await(() -> twitter.getImageAlpha() == 255);
		assertTrue(BaseActivity.db.networkCheckinEnabled("twitter"));
		twitter.performClick();
		// The second click clears only the check-in sharing flag, and the network itself stays
		// enabled.
		await(() -> !BaseActivity.db.networkCheckinEnabled("twitter"));
		assertTrue(BaseActivity.db.networkEnabled("twitter"));
	}

	@Test
	public void aCheckInByPlaceIdLoadsThePlaceFirstInEitherShapeAndFailuresAreShown() throws Exception {
		open();
		fix(55.9453, -3.1893);
		// Ben's Foursquare place matches the default place network, so the info box checks in by id.
		activity.showInfo(null, Screens.reply(new ServerRequest().path("checkin/1/info.json")).getAsJsonObject());
		click(activity, R.id.btn_checkin);
		final CheckinActivity foursquare = Screens.open(activity);
		await(() -> text(foursquare, R.id.label_name).equals("Assembly Rooms"));
		assertEquals("54 George Street, Edinburgh", text(foursquare, R.id.label_address));

		// With placeNetwork set to 1, a place_id loads in the other shape, giving a different
		// place, name and address.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("placeNetwork", 1).commit();
		Intent byId = new Intent(activity, CheckinActivity.class).putExtra("place_id", "148410531843521");
		final CheckinActivity facebook = Robolectric.buildActivity(CheckinActivity.class, byId).setup().get();
		await(() -> text(facebook, R.id.label_name).equals("Pleasance Courtyard"));
		assertEquals("60 Pleasance, Edinburgh", text(facebook, R.id.label_address));

		// With nothing listening at that address, the check-in fails. The failure dialog shows and
		// the screen stays open. The picker opened afterwards fails its place load the same way.
		System.setProperty("snapp.api.url", "http://127.0.0.1:1/"); // nothing listens there
		click(facebook, R.id.btn_checkin);
		await(() -> "Unfortunatley, your checkin failed. Please try again.".equals(dialogMessage()));
		assertFalse(facebook.isFinishing());

		click(activity, R.id.button_checkin);
		final LocationPickerActivity picker = Screens.open(activity);
		await(() -> picker.findViewById(R.id.noresults).getVisibility() == View.VISIBLE);
		assertEquals("Places could not be loaded. Please try again.", text(picker, R.id.noresults_label));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does
	public void aPhotoFromTheCameraShowsInThePreview() throws Exception {
		ImageView preview = (ImageView) withPhoto().findViewById(R.id.photo_preview);
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertEquals(20, preview.getDrawable().getIntrinsicWidth()); // 160 px read at 1/8 scale
	}

	@Test
	public void theShareRowShowsEveryNetworkWholeBesideAPhoto() throws Exception {
		CheckinActivity shout = withPhoto();
		View row = (View) shout.findViewById(R.id.btn_share_trackpoint).getParent();
		// Each share button must end within the row's width and be wider than its own padding, so
		// none is cut off or squeezed beside the photo.
		for (int id : new int[] {R.id.btn_share_facebook, R.id.btn_share_twitter, R.id.btn_share_foursquare, R.id.btn_share_trackpoint}) {
			View button = shout.findViewById(id);
			assertTrue(button.getRight() <= row.getWidth() && button.getWidth() > button.getPaddingLeft() + button.getPaddingRight());
		}
	}

	@Test
	public void aFacebookUserChecksInAtFacebookPlacesByDefault() throws Exception {
		// Ana links Facebook and never picks a place network in the settings.
		linkFacebook();
		open();
		fix(55.9453, -3.1893);
		click(activity, R.id.button_checkin);
		final LocationPickerActivity picker = Screens.open(activity);
		search(picker, "underbelly");
		((TableLayout) picker.findViewById(R.id.results_table)).getChildAt(0).performClick();
		final CheckinActivity checkin = Screens.open(picker);
		click(checkin, R.id.btn_checkin);
		await(checkin::isFinishing);
		// With no place network chosen, a linked Facebook account makes the picker list Facebook
		// places. The check-in is then recorded with idnetwork Facebook.
		assertEquals("107915645904127", anasLatest().get("placeid").getAsString());
		assertEquals("Facebook", anasLatest().get("idnetwork").getAsString());

		// A check-in by place_id is also loaded as a Facebook place under the same default.
		Intent byId = new Intent(activity, CheckinActivity.class).putExtra("place_id", "148410531843521");
		final CheckinActivity facebook = Robolectric.buildActivity(CheckinActivity.class, byId).setup().get();
		await(() -> text(facebook, R.id.label_name).equals("Pleasance Courtyard"));
	}
}
