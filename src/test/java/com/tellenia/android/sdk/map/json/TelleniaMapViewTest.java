/*
 * Drives the map screen's map end to end in Robolectric, with stub servers behind it. The tests
 * cover searching festival venues by number and hiding them, and building pins giving way to
 * indoor floor plans as the zoom passes 17. They also cover loading a community from a pin tap or
 * from the public calls, switching floors, and dropping replies once tasks are stopped. Each test
 * starts from open(). The map's tasks run on AsyncTask's serial executor and post their results,
 * so the helpers wait on that executor or the main looper before checking. search() reads the
 * latest toast, and pins() finds the overlay holding a pin with a given title.
 */
package com.tellenia.android.sdk.map.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.Overlay;
import com.lanvevel.tellenia.activities.MapScreenTestBase;
import com.tellenia.android.sdk.map.kml.KmlPinItemizedOverlay;
import com.tellenia.android.snapp.edinburgh.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The map screen's map: festival venues, indoor floor plans from the venue server, community pins. */
public class TelleniaMapViewTest extends MapScreenTestBase {

	/**
	 * Types the number into the venue id field and presses search; a null result means no toast
	 * has been shown.
	 */
	private String search(String number) {
		((TextView) map.findViewById(R.id.editTextVenueId)).setText(number);
		map.findViewById(R.id.buttonSearch).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void festivalVenueSearchByNumberShowsTheVenueBarAndTheSwitchHidesTheVenues() throws Exception {
		open();
		fix(55.9486, -3.1999);
		await(() -> overlay(KmlPinItemizedOverlay.class) != null);
		KmlPinItemizedOverlay venues = overlay(KmlPinItemizedOverlay.class);
		// Venue 20 is found, so no toast appears.
		assertEquals(null, search("20"));
		assertEquals("Assembly Rooms", ((TextView) map.findViewById(R.id.textViewName)).getText().toString());
		assertEquals("20", ((TextView) map.findViewById(R.id.textViewId)).getText().toString());
		ViewFlipper bar = (ViewFlipper) map.findViewById(R.id.viewFlipper1);
		// Child 1 of the flipper is the bar shown for a found venue.
		assertEquals(1, bar.getDisplayedChild());
		assertEquals(19, map.getZoomLevel());
		// The map centres on venue 20's pin at zoom 19.
		assertEquals(venues.hashMapIds.get(20).getPoint().getLatitudeE6(), map.getMapCenter().getLatitudeE6());
		assertEquals("Venue not found.", search("999"));
		// A number the venue file lacks and text that is not a number give different toasts.
		assertEquals("Venue not found. Please ensure you have the correct venue ID number.", search("twenty"));

		// The switch hides the bar and takes the venue overlay off the map; a second press brings
		// both back.
		map.findViewById(R.id.buttonSwitch).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(map.getOverlays().contains(venues));
		map.findViewById(R.id.buttonSwitch).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(map.getOverlays().contains(venues));
	}

	/** The pin overlay (building pins or community pins) holding a pin with this title, if on the map. */
	private VenuePinItemizedOverlay pins(String title) {
		// Walks every pin overlay and its items, and the first title match wins.
		for (Overlay overlay : map.getOverlays())
			if (overlay instanceof VenuePinItemizedOverlay)
				for (VenuePinOverlayItem pin : ((VenuePinItemizedOverlay) overlay).items)
					if (pin.getTitle().equals(title))
						return (VenuePinItemizedOverlay) overlay;
		return null;
	}

	/** A frame, then the 500 ms the map waits before asking the venue server for the new area. */
	private void frameAndWait() {
		frame();
		// Advances the main looper's clock by those 500 ms, so the delayed request runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void indoorFloorPlansShowBuildingPinsAt13To17AndPlansWithAFloorListPast17() throws Exception {
		open();
		fix(55.9533, -3.1996);
		// Zoom 15 lies in the 13 to 17 range where building pins show.
		map.getController().setZoom(15);
		frameAndWait();
		// Each poll draws a frame before looking for the pin.
		await(() -> { frame(); return pins("Assembly Rooms") != null; });
		map.getController().setZoom(19);
		frameAndWait();
		// Past zoom 17 the building pins leave the map.
		assertEquals(null, pins("Assembly Rooms"));
		final ListView floors = (ListView) map.findViewById(R.id.listViewFloorSwitch);
		await(() -> { frame(); return floors.getVisibility() == View.VISIBLE; });
		int first = -1;
		// The row is found by its display name rather than by its position in the list.
		for (int i = 0; i < floors.getAdapter().getCount(); i++)
			if (((FloorInfo) floors.getAdapter().getItem(i)).display.equals("First"))
				first = i;
		floors.performItemClick(null, first, first);
		// A click on a row sets the map's floor to that row's index.
		await(() -> map.getFloor() == 1);
	}

	@Test
	public void aCommunityPinFromTheBundledCsvLoadsTheCommunitysBuildingsAndZooms() throws Exception {
		open();
		map.getController().setCenter(point(55.9454, -3.1893));
		map.getController().setZoom(15);
		frame();
		// The bundled CSV's community pin sits at this point.
		tapPin(point(55.94537, -3.18930));
		await(() -> map.getZoomLevel() == 17);
		// pins() returns the overlay, so size() counts its pins: both of the community's
		// buildings.
		assertEquals(2, pins("McEwan Hall").size());
		tapPin(point(55.94537, -3.18930));
		// Tapping the same pin again zooms one level further, with no wait needed.
		assertEquals(18, map.getZoomLevel());
	}

	/** Waits for the map's tasks on AsyncTask's serial executor and runs what they post. */
	private static void tasksDone() throws InterruptedException {
		// Because the executor is serial, this count-down runs only after every task queued before
		// it. The 30 s bound makes the test fail instead of hanging.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		idle();
	}

	private ProgressBar spinner() {
		// Returns the first ProgressBar among the map's children, or null if there is none.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof ProgressBar)
				return (ProgressBar) map.getChildAt(i);
		return null;
	}

	@Test
	public void itsPublicCallsLoadACommunitySetFloorsSwitchTheIndoorMapCleanOverlaysAndStop() throws Exception {
		open();
		map.getController().setCenter(point(55.9450, -3.1890));
		map.getController().setZoom(15);
		// Once loaded, this call zooms the map to 17.
		map.requestBradetoCommunitySimple(78); // each building's first level
		await(() -> map.getZoomLevel() == 17);
		map.requestBradetoCommunity(78); // the other levels
		tasksDone();
		// Asking again loads nothing new, yet the spinner must still be hidden once the task ends.
		map.requestBradetoCommunitySimple(78); // nothing new: the spinner still goes
		tasksDone();
		assertEquals(View.GONE, spinner().getVisibility());
		map.requestBradetoCommunity(78);
		tasksDone();
		assertEquals(View.GONE, spinner().getVisibility());
		map.getController().setZoom(20); // on Teviot Row House
		final ListView floors = (ListView) map.findViewById(R.id.listViewFloorSwitch);
		// Each poll invalidates and draws a frame so the indoor overlay redraws at the new zoom.
		await(() -> { map.invalidate(); frame(); return floors.getVisibility() == View.VISIBLE; });
		// Only one floor of Teviot Row House is listed before the floor is set.
		assertEquals(1, floors.getAdapter().getCount());
		List<Integer> heard = new ArrayList<Integer>();
		// setFloor does not notify this listener; only the row click below does, which is why just
		// 1 is heard.
		map.setOnFloorChangedListener(heard::add);
		assertTrue(map.setFloor(2));
		map.invalidate();
		frame();
		assertEquals(2, map.getFloor());
		// After floor 2 is set and a frame is drawn, the list holds all three floors.
		assertEquals(3, floors.getAdapter().getCount());
		for (int i = 0; i < floors.getAdapter().getCount(); i++)
			if (((FloorInfo) floors.getAdapter().getItem(i)).index == 1)
				floors.performItemClick(null, i, i);
		assertEquals(Arrays.asList(1), heard);
		assertEquals(1, map.getFloor());

		map.setIndoorMapEnabled(false);
		assertNull(overlay(TelleniaIndoorMapOverlay.class));
		// With the indoor map off, setFloor refuses and returns false.
		assertFalse(map.setFloor(0));
		map.setIndoorMapEnabled(true);
		// When re-enabled, the indoor overlay goes back in at index 0.
		assertTrue(map.getOverlays().get(0) instanceof TelleniaIndoorMapOverlay);
		map.cleanOverlays(); // past zoom 17 no building pins: the indoor map alone stays
		// Past zoom 17 cleanOverlays leaves only the indoor overlay.
		assertEquals(1, map.getOverlays().size());

		map.stopAsyncTasks(); // the venue server's reply for Assembly Rooms is dropped
		map.getController().setCenter(point(55.9533, -3.1996));
		map.getController().setZoom(15);
		frameAndWait();
		tasksDone();
		frame();
		// The Assembly Rooms pin, which showed at zoom 15 earlier, never appears.
		assertNull(pins("Assembly Rooms"));
	}
}
