/*
 * Exercises the street map screen end to end: locating and recentring, friends' check-ins turned
 * into pins with photos and merged on reload, network filters, the info box and what it opens,
 * directions, venue pins and the indoor map with its levels, prompt and room popups. Check-ins and
 * photos are first put on the server with send() under whichever user signIn() chose, then open()
 * starts the screen and fix() feeds a location. Results arrive over time, so most checks go
 * through await(), many calling frame() inside the condition so the map keeps being drawn while it
 * polls.
 */
package com.lanvevel.tellenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.render.BradetoMapView;
import com.bradeto.mapapi.render.MapViewRegion;
import com.google.android.maps.Overlay;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvevel.tellenia.activities.checkin.CheckinActivity;
import com.lanvevel.tellenia.activities.checkin.LocationPickerActivity;
import com.lanvevel.tellenia.activities.map.BradetoMapHolder;
import com.lanvevel.tellenia.activities.map.ManagedOverlayMarker;
import com.lanvevel.tellenia.activities.map.MapOverlay;
import com.lanvevel.tellenia.activities.map.MyManagedOverlay;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.tellenia.android.sdk.map.kml.KmlPinItemizedOverlay;
import com.tellenia.android.snapp.edinburgh.R;

import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import de.android1.overlaymanager.ManagedOverlay;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The base class supplies activity, map, screen and app as well as the open, fix, frame, await,
 * tap and tapPin helpers used here.
 */
public class MapActivityTest extends MapScreenTestBase {
	/**
	 * How long, in milliseconds, the main looper is idled to let time pass with no fix arriving.
	 */
	private static final long LOCATE_TIMEOUT = 10000;

	@Test
	public void locateMeCentresOnTheFirstFixAndRecentresAt18() {
		open();
		activity.findViewById(R.id.button_shoutout).performClick();
		// Before any fix the shout-out button only toasts instead of starting a check-in.
		assertEquals("Still trying to locate you. Hang tight!", ShadowToast.getTextOfLatestToast());

		fix(55.9486, -3.1999);
		// The first fix centres the map on it at zoom 16: 55.9486 becomes 55948600 in millionths
		// of a degree.
		assertEquals(55948600, map.getMapCenter().getLatitudeE6());
		assertEquals(16, map.getZoomLevel());
		// The first MapOverlay's first item is the user's own location pin.
		assertEquals("you", overlay(MapOverlay.class).getItem(0).getSnippet());

		map.getController().setCenter(point(55.95, -3.19));
		activity.findViewById(R.id.btn_locate_container).performClick();
		// Locate recentres on the last fix from wherever the map was moved, −3.1999 giving
		// −3199900, and zooms to 18.
		assertEquals(-3199900, map.getMapCenter().getLongitudeE6());
		assertEquals(18, map.getZoomLevel());

		activity.findViewById(R.id.button_shoutout).performClick();
		// With a fix, the shout-out starts the check-in screen and carries the fix's latitude.
		Intent shout = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheckinActivity.class.getName(), shout.getComponent().getClassName());
		assertEquals(55.9486, shout.getDoubleExtra("checkinLatitude", 0), 1e-9);
	}

	/**
	 * Puts a check-in by the signed-in user on the server at one fixed spot with the given
	 * comment; the reload tests expect a later one by the same user to replace the earlier pin.
	 */
	private void shoutOut(String comment) throws InterruptedException {
		send(new ServerRequest().path("checkin.json").method(ServerRequest.Method.PUT).param("type", "1")
				.param("latitude", "55.9453").param("longitude", "-3.1893").param("comment", comment).param("idnetwork", "Foursquare"));
	}

	/** The pins' comments and whether each draws a profile photo or the default one. */
	private static String pins(ManagedOverlay overlay) {
		// A sorted set, so the result does not depend on overlay order; two pins with the same
		// comment and the same photo kind show once.
		TreeSet<String> pins = new TreeSet<String>();
		for (int i = 0; i < overlay.size(); i++) {
			ManagedOverlayMarker pin = (ManagedOverlayMarker) overlay.getItem(i);
			// Tagged default when drawn() of the pin mentions the default profile photo, photo
			// otherwise.
			pins.add(pin.info.get("comment").getAsString() + (drawn(pin).contains("default_tellenia_profilephoto") ? " (default)" : " (photo)"));
		}
		return pins.toString();
	}

	@Test
	public void friendsCheckinsInViewBecomePinsWithPhotosMergedOnReload() throws Exception {
		// A second user uploads a photo before the main user checks in, giving one pin with a
		// photo and one with the default.
		signIn("cat@example.com", "tattoo");
		send(new ServerRequest().path("user/profile.json").method(ServerRequest.Method.POST).param("photo", photo()));
		signIn("ana@example.com", "festival");
		shoutOut("Before the show");
		open();
		fix(55.9452, -3.1891);
		final ManagedOverlay friends = overlay(MyManagedOverlay.class);
		// Each poll draws a frame, so the map keeps loading and drawing while the test waits for
		// both pins.
		await(() -> { frame(); return friends.size() == 2; });
		assertEquals("[Before the show (default), Free flyers at Bristo Square! (photo)]", pins(friends));

		shoutOut("At the square");
		await(() -> { frame(); return pins(friends).contains("At the square"); });
		// The newer check-in replaces the older one's pin instead of adding a third.
		assertEquals("[At the square (default), Free flyers at Bristo Square! (photo)]", pins(friends));
	}

	@Test
	public void pinsWhosePhotosComeAfterTheMapWasDrawnShowAfterEachReload() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: what is not an image decodes to nothing
		signIn("cat@example.com", "tattoo");
		// This user's photo is plain text, which with invalid image data refused decodes to no
		// image, so the pin keeps the default.
		send(new ServerRequest().path("user/profile.json").method(ServerRequest.Method.POST).param("photo", Base64.getEncoder().encodeToString("not an image".getBytes())));
		signIn("ben@example.com", "fringe");
		send(new ServerRequest().path("user/profile.json").method(ServerRequest.Method.POST).param("photo", photo()));
		shoutOut("Ben at the square");
		signIn("ana@example.com", "festival");
		open();
		map.getController().setCenter(point(55.9452, -3.1891));
		map.getController().setZoom(16);
		frame();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LOCATE_TIMEOUT)); // no fix comes: nothing but the map asks for a draw
		final ManagedOverlay friends = overlay(MyManagedOverlay.class);
		for (int load = 0; load < 3; load++) { // the first load and two reloads
			// A CountDownLatch can't be reset, so each pass makes a new one to hold back the photo
			// until the countDown below.
			photos = new CountDownLatch(1);
			// Counts photo requests before this pass, so the wait below can see a new one go out.
			final int asked = photoAsks.get();
			await(() -> { frame(); return photoAsks.get() > asked; }); // the load is drawn, Cat's photo still on its way
			frame();
			// Released only after the pins were drawn without it; the pins then have to update by
			// themselves.
			photos.countDown();
			// The readable photo shows and the unreadable one stays default, after the first load
			// and after each reload.
			await(() -> { frame(); return pins(friends).equals("[Ben at the square (photo), Free flyers at Bristo Square! (default)]"); });
		}
	}

	@Test
	public void checkinsGoOnReloadingAfterComingBackFromAnotherScreen() throws Exception {
		open();
		fix(55.9452, -3.1891);
		final ManagedOverlay friends = overlay(MyManagedOverlay.class);
		await(() -> friends.size() == 1);
		shoutOut("At the square");
		await(() -> { frame(); return pins(friends).contains("At the square"); });
		// Leaves and comes back through pause, stop, restart and resume; the next check-in must
		// still turn up by reload.
		screen.pause().stop().restart().resume();
		shoutOut("Back at the square");
		await(() -> { frame(); return pins(friends).contains("Back at the square"); });
	}

	@Test
	public void locatingRestsWhileTheMapIsAwayAndGoesOnWhenItIsBack() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("checkinReloadInterval", 2600).commit(); // a locate pass every 100 ms
		open();
		fix(55.9486, -3.1999);
		// While paused, a second fix is given after a second of idle time and must not replace the
		// latest location.
		screen.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the app takes a fix a second at most
		fix(55.9452, -3.1891);
		settle();
		// latestLocation still holds the first fix.
		assertEquals(55.9486, BaseActivity.latestLocation.getLatitude(), 1e-9);
		screen.resume();
		idle();
		// Only after resume and idling has the second fix been taken.
		assertEquals(55.9452, BaseActivity.latestLocation.getLatitude(), 1e-9);
	}

	@Test
	public void aStartWithAKnownLocationLoadsTheBoxInView() throws Exception {
		open(location(55.9452, -3.1891));
		// loads holds, for each check-in load in order, its parameters by name.
		await(() -> !loads.isEmpty());
		Map<String, String> first = loads.get(0);
		// The first load's box must contain the start location on both axes; the parameter map is
		// the failure message.
		assertTrue(first.toString(), Double.parseDouble(first.get("minlat")) < 55.9452 && 55.9452 < Double.parseDouble(first.get("maxlat")));
		assertTrue(first.toString(), Double.parseDouble(first.get("minlon")) < -3.1891 && -3.1891 < Double.parseDouble(first.get("maxlon")));
	}

	@Test
	public void anIndoorMapOpenedWhileALoadIsOutMakesTheNextLoadFetchEverything() throws Exception {
		open();
		fix(55.9440, -3.1893);
		await(() -> venuePins() != null);
		frame();
		// Set before the next load goes out; the test waits for that load, opens the indoor map by
		// tapping its venue pin, then releases hold.
		hold = new CountDownLatch(1);
		final int sent = loads.size();
		await(() -> loads.size() > sent);
		tapPin(point(55.9453, -3.1893));
		hold.countDown();
		await(() -> loads.size() > sent + 1);
		// The load after the held one, at index sent + 1, asks with since 0.
		assertEquals("0", loads.get(sent + 1).get("since"));
	}

	@Test
	public void theZoomControlsAndTheVenuesSwitchTakeTheirOwnTaps() throws Exception {
		open();
		fix(55.9452, -3.1891);
		int zoom = map.getZoomLevel();
		// Zoom in is child 1 of the map's ZoomControls, pressed as a real touch so the control
		// rather than the map takes it.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof ZoomControls)
				press(((ViewGroup) map.getChildAt(i)).getChildAt(1)); // zoom in
		assertEquals(zoom + 1, map.getZoomLevel());

		View venueBar = map.findViewById(R.id.viewFlipper1);
		assertEquals(View.VISIBLE, venueBar.getVisibility());
		press(map.findViewById(R.id.buttonSwitch));
		// The switch hides the venue bar.
		assertEquals(View.GONE, venueBar.getVisibility());
	}

	@Test
	public void networkFiltersHideAndShowPinsAndAreRemembered() throws Exception {
		// Links a second network for the signed-in user, so its check-ins also come as pins.
		send(new ServerRequest().path("user/network.json").method(ServerRequest.Method.PUT).param("ref", "foursquare").param("access_token", "foursquare:3001"));
		open();
		fix(55.9452, -3.1891);
		final ManagedOverlay friends = overlay(MyManagedOverlay.class);
		await(() -> friends.size() == 2);
		click(R.id.btn_filter_container);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.filter).getVisibility());
		click(R.id.btn_filter_foursquare);
		// Turning one network off leaves only the pin with no checkin_network.
		assertEquals(1, friends.size());
		assertTrue(((ManagedOverlayMarker) friends.getItem(0)).info.get("checkin_network").isJsonNull());
		click(R.id.btn_filter_tellenia);
		// With both off no pin remains.
		assertEquals(0, friends.size());

		screen.pause().stop().destroy();
		open();
		fix(55.9452, -3.1891);
		// After destroy and reopen, the switched-off filter still shows its image alpha of 76, so
		// the choice was stored.
		assertEquals(76, ((ImageView) activity.findViewById(R.id.btn_filter_tellenia)).getImageAlpha());
		// Clicking it turns that network back on while the other stays off, leaving its one pin.
		click(R.id.btn_filter_foursquare);
		final ManagedOverlay reopened = overlay(MyManagedOverlay.class);
		await(() -> reopened.size() == 1);
		assertEquals("foursquare", ((ManagedOverlayMarker) reopened.getItem(0)).info.get("checkin_network").getAsString());
	}

	/** Ana's own check-in, away from festival and indoor venue pins, and her pin on the map. */
	private ManagedOverlayMarker ownCheckinPin(ServerRequest checkin) throws Exception {
		// checkin may already carry params, e.g. a photo, before the path, method and fixed fields
		// are added.
		send(checkin.path("checkin.json").method(ServerRequest.Method.PUT).param("type", "1")
				.param("latitude", "55.9445").param("longitude", "-3.1968").param("comment", "Greyfriars Bobby").param("idnetwork", "Foursquare"));
		open();
		// A fix close to the check-in, so the map loads just this one pin.
		fix(55.9435, -3.1960);
		final ManagedOverlay friends = overlay(MyManagedOverlay.class);
		await(() -> friends.size() == 1);
		return (ManagedOverlayMarker) friends.getItem(0);
	}

	@Test
	public void infoBoxOfATappedCheckinOpensItsPhotoAndBackClosesPhotoThenBox() throws Exception {
		// Tapping the pin opens its info box with the name, the comment and the network icon.
		tapPin(ownCheckinPin(new ServerRequest().param("photo", photo())).getPoint());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.info).getVisibility());
		assertEquals("Ana Fraser", text(R.id.lbl_name));
		assertEquals("Greyfriars Bobby", text(R.id.lbl_lastcheckin_coment));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.network_icon_tellenia).getVisibility());
		final ImageView thumb = (ImageView) activity.findViewById(R.id.lastcheckin_photo);
		// The thumbnail loads after the box opens, so the test waits for a drawable.
		await(() -> thumb.getDrawable() != null);
		click(R.id.lastcheckin_photo);
		final ImageView photo = (ImageView) activity.findViewById(R.id.photo);
		await(() -> photo.getDrawable() != null);
		// The full photo takes the map's place and the map is hidden.
		assertEquals(View.GONE, map.getVisibility());

		// The first back closes the photo and shows the map; the second closes the info box and
		// brings back the buttons.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.photo_view).getVisibility());
		assertEquals(View.VISIBLE, map.getVisibility());
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.info).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttons).getVisibility());
	}

	@Test
	public void directionsGoToTheMapsAppOrToastWithoutIt() throws Exception {
		tapPin(ownCheckinPin(new ServerRequest()).getPoint());
		// With checkActivities on, Robolectric throws when no activity resolves a started intent,
		// and the screen answers with a toast.
		shadowOf(app).checkActivities(true);
		click(R.id.btn_getdirections);
		assertEquals("please install Google Maps.", ShadowToast.getTextOfLatestToast());

		shadowOf(app).checkActivities(false); // the maps app is installed
		// Waits for the KML venue overlay before searching for venue 20.
		await(() -> overlay(KmlPinItemizedOverlay.class) != null);
		((TextView) map.findViewById(R.id.editTextVenueId)).setText("20");
		map.findViewById(R.id.buttonSearch).performClick();
		map.findViewById(R.id.buttonDirection).performClick();
		// The start address is the fix; −3.1960 prints as −3.196 because a Java double's text
		// drops trailing zeros.
		assertEquals(Uri.parse("http://maps.google.com/maps?saddr=55.9435,-3.196&daddr=55.9533,-3.1996"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void indoorMapOpensFromItsVenuePinWithLevelsAndFriendsPins() throws Exception {
		open();
		fix(55.9440, -3.1893);
		await(() -> venuePins() != null);
		MapOverlay venues = venuePins();
		// Three venue pins near this fix.
		assertEquals(3, venues.size());
		frame();
		map.getController().setZoom(9);
		frame();
		// At zoom 9 no venue overlay is on the map, and at zoom 16 an equal one is back.
		assertEquals(null, venuePins());
		map.getController().setZoom(16);
		frame();
		assertEquals(venues, venuePins());
		// Tapping a venue pin opens its indoor map and hides the street map.
		tapPin(point(55.9453, -3.1893));
		final LinearLayout levels = (LinearLayout) activity.findViewById(R.id.bradetoLevelControls);
		await(() -> levels.getVisibility() == View.VISIBLE);
		BradetoMapView indoor = (BradetoMapView) activity.findViewById(R.id.bradeto_mapview);
		assertEquals(View.GONE, map.getVisibility());
		final MapData data = BradetoMapHolder.getBradetoManager().getMapData();
		final List<DrawingLevel> all = data.getCurrentDrawing().getLevels();
		click(R.id.bradetoLevelDownBtn);
		// Down on the bottom level stays on level 0.
		assertEquals(all.get(0), data.getCurrentLevel());
		click(R.id.bradetoLevelUpBtn);
		// Level changes load before they take effect, so each is awaited.
		await(() -> data.getCurrentLevel() == all.get(1));
		click(R.id.bradetoLevelDownBtn);
		await(() -> data.getCurrentLevel() == all.get(0));

		DrawingLevel level = data.getCurrentLevel();
		for (MarkerOverlay pin : level.getMarkerOverlays()) {
			// Only friends' pins carry a JsonObject detail; each is mapped from level to screen
			// with the view region's matrix and tapped 30 px above that point.
			if (pin.getDetailObject() instanceof JsonObject) {
				float[] xy = pin.getMarkerXY(level);
				BradetoMapHolder.getBradetoManager().getViewRegion().getMapToScreen(level, indoor.getWidth(), indoor.getHeight()).mapPoints(xy);
				tap(indoor, xy[0], xy[1] - 30);
			}
		}
		idle();
		// A friend's pin opens the same info box, with that friend's name.
		assertEquals("Cat Munro", text(R.id.lbl_name));
		activity.onBackPressed();
		// Two backs close the info box, then leave the indoor map for the street map.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.GONE, indoor.getVisibility());

		map.getController().setCenter(point(55.9550, -3.1870));
		tapPin(point(55.9550, -3.1870));
		// A venue pin without an indoor map toasts and keeps the street map.
		await(() -> "This Bradeto map is currently not available.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, map.getVisibility());

		screen.pause().stop().destroy(); // a map screen that is gone no longer listens to the indoor maps
		screen = null;
		// Reads MapData's private listeners list by reflection to see that the destroyed activity
		// is no longer in it.
		assertFalse(((List<?>) ReflectionHelpers.getField(data, "listeners")).contains(activity));
	}

	@Test
	public void theNearbyIndoorMapPromptOpensTheIndoorMap() throws Exception {
		open();
		fix(55.9452, -3.1891);
		// Near a venue with an indoor map, a prompt offers to open it.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("We found you Bristo Square. Do you wish to view an indoor map?", shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> activity.findViewById(R.id.bradetoLevelControls).getVisibility() == View.VISIBLE);
		assertEquals(78, BradetoMapHolder.getBradetoManager().getMapData().getCommunity().getId());
		// Accepting opens community 78 and stores its id under lastFoundBradetoMapId.
		assertEquals(78, activity.preferences.getInt("lastFoundBradetoMapId", 0));
	}

	@Test
	public void anIndoorRoomsPopupRightButtonOpensItsInfoPageWhichShowsItOnTheMap() throws Exception {
		open();
		fix(55.9452, -3.1891);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> activity.findViewById(R.id.bradetoLevelControls).getVisibility() == View.VISIBLE);
		BradetoMapView indoor = (BradetoMapView) activity.findViewById(R.id.bradeto_mapview);
		MapViewRegion region = BradetoMapHolder.getBradetoManager().getViewRegion();
		DrawingLevel ground = BradetoMapHolder.getBradetoManager().getMapData().getCurrentLevel();
		float[] bar = { 27, 9 }; // the Bar of Teviot Row House's ground floor
		// The Bar's level coordinates turned into pixels of the indoor view.
		region.getMapToScreen(ground, indoor.getWidth(), indoor.getHeight()).mapPoints(bar);
		tap(indoor, bar[0], bar[1]);
		// Drawn once into an off-screen bitmap of the view's size before the popup is tapped.
		indoor.draw(new Canvas(Bitmap.createBitmap(indoor.getWidth(), indoor.getHeight(), Bitmap.Config.ARGB_8888)));
		Paint title = new Paint();
		title.setTextSize(18);
		int width = 96 + (int) title.measureText("Bar"); // the popup's right button: its right 32 px, 8 px in
		// The same sum as in the render test, on the rounded x: at x 263 with width 126, 263 − 63
		// + 126 − 24 = 302, and y is 36 px above the room's point.
		tap(indoor, Math.round(bar[0]) - width / 2 + width - 24, bar[1] - 36);

		AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bar", shadowOf(page).getTitle().toString());
		// The room's page shows its name as title and its level name as message.
		assertEquals("Ground", shadowOf(page).getMessage().toString());
		page.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // show on map: the Bar in the middle
		idle();
		float[] centre = { 27, 9 };
		region.getMapToScreen(ground, indoor.getWidth(), indoor.getHeight()).mapPoints(centre);
		// After show on map, the Bar's point lies within 1 px of the view's centre.
		assertEquals(indoor.getWidth() / 2f, centre[0], 1);
		assertEquals(indoor.getHeight() / 2f, centre[1], 1);
	}

	@Test
	public void theIndoorMapOpensWithoutALocationFix() throws Exception {
		open();
		frame();
		// Time passes with no fix; the map is then placed by hand, so the venue pins and the
		// indoor map come without any location.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LOCATE_TIMEOUT)); // no fix comes
		map.getController().setCenter(point(55.9440, -3.1893));
		map.getController().setZoom(16);
		await(() -> { frame(); return venuePins() != null; });
		tapPin(point(55.9453, -3.1893));
		await(() -> activity.findViewById(R.id.bradetoLevelControls).getVisibility() == View.VISIBLE);
	}

	/** A friend's check-in as the server sends it; the rest of the fields in extra. */
	private static JsonObject checkin(String network, String extra) {
		// extra is spliced in after the fixed fields, so a key it repeats, such as type, comes
		// later in the text than the default.
		return JsonParser.parseString("{\"type\": 0, \"comment\": \"Hi\", \"latitude\": 55.95, \"longitude\": -3.19, \"photos\": null, "
				+ "\"network\": \"" + network + "\", \"checkin_network\": \"" + network + "\", \"network_id\": \"n1\", "
				+ "\"user\": {\"profile\": {\"firstname\": \"Fiona\", \"lastname\": \"Campbell\"}}, " + extra + "}").getAsJsonObject();
	}

	@Test
	public void theInfoBoxShowsPlacesNetworksAndCheckInTargetsByTheCheckinsKind() throws Exception {
		open();
		fix(55.9435, -3.1960);
		activity.preferences.edit().putInt("placeNetwork", 1).commit();
		activity.showInfo(null, checkin("facebook", "\"name\": \"Pleasance Courtyard\", \"placeid\": \"148410531843521\", \"idnetwork\": \"Facebook\""));
		// A check-in with a place shows its network icon, the place name and the location-info
		// button and, with photos null, no photo.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.network_icon_facebook).getVisibility());
		assertEquals("Pleasance Courtyard", text(R.id.lbl_latestcheckin_place));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_locationinfo).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.lastcheckin_photo).getVisibility());
		click(R.id.btn_checkin);
		Intent checkin = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheckinActivity.class.getName(), checkin.getComponent().getClassName());
		// Check-in here starts the check-in screen for that place id.
		assertEquals("148410531843521", checkin.getStringExtra("place_id"));

		activity.showInfo(null, checkin("friendswhere", "\"type\": 1, \"placeid\": null"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.network_icon_friendswhere).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.network_icon_facebook).getVisibility());
		// With no place id, the place label and the location-info button are hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.lbl_latestcheckin_place).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_locationinfo).getVisibility());
		click(R.id.btn_checkin);
		checkin = shadowOf(activity).getNextStartedActivity();
		// Check-in here instead picks a place at the check-in's latitude.
		assertEquals(LocationPickerActivity.class.getName(), checkin.getComponent().getClassName());
		assertEquals(55.95, checkin.getDoubleExtra("checkinLatitude", 0), 1e-9);

		JsonObject withoutNetworkId = checkin("foursquare", "\"userid\": \"7\"");
		withoutNetworkId.remove("network_id");
		activity.showInfo(null, withoutNetworkId);
		click(R.id.btn_viewprofile);
		// With network_id removed, view profile takes the user id from the userid field.
		assertEquals("7", shadowOf(activity).getNextStartedActivity().getStringExtra("user_id"));
	}

	/**
	 * Returns the MapOverlay whose first item is titled bradeto, or null when none is on the map,
	 * as at zoom 9.
	 */
	private MapOverlay venuePins() {
		for (Overlay overlay : map.getOverlays())
			if (overlay instanceof MapOverlay && ((MapOverlay) overlay).getItem(0).getTitle() == "bradeto")
				return (MapOverlay) overlay;
		return null;
	}

	/** A finger on the screen at the centre of view: the screen decides which view takes it. */
	private void press(View view) {
		// getLocationInWindow gives the top-left corner in window pixels and half the size is
		// added, e.g. a 40 × 40 view at (100, 300) is tapped at (120, 320), and the decor view
		// routes the touch.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		tap(activity.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	private void click(int id) {
		// Idles after the click so the work it posts to the main looper runs before the next
		// check.
		activity.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
