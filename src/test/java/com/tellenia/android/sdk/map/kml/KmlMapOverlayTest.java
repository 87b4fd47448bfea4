/*
 * Checks KmlMapOverlay. selectPlaces returns the places within a given distance in metres of a
 * point, nearest first and no more than five. draw() paints nothing until the bundled KML has
 * loaded, and then paints each venue as a dot with its name above it. Each test builds the
 * overlay, whose load runs on AsyncTask's serial executor, and waits for that load with loaded()
 * before adding places or drawing.
 */
package com.tellenia.android.sdk.map.kml;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class KmlMapOverlayTest {

	private static KmlPlace place(String id, double lat, double lng) {
		// Degrees become microdegrees by multiplying by 1E6 and truncating to int.
		return new KmlPlace(id, id, "venue", new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), "", null, null);
	}

	/** The KML loads on AsyncTask's serial executor; the next task there runs after it. */
	private static void loaded() throws InterruptedException {
		// The latch counts down once the serial executor reaches it, which is after the load. The
		// main looper is then idled to run whatever the load posted.
		CountDownLatch loaded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		loaded.await(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void selectPlacesPicksThePlacesWithinTheDistanceNearestFirst() throws Exception {
		KmlMapOverlay overlay = new KmlMapOverlay(RuntimeEnvironment.getApplication());
		loaded();

		// about 110 m, 22 m, 450 m and 55 m north of the point
		overlay.arrHardcodedPlaces.add(place("b", 55.9543, -3.19));
		overlay.arrHardcodedPlaces.add(place("a", 55.9535, -3.19));
		overlay.arrHardcodedPlaces.add(place("far", 55.9573, -3.19));
		overlay.arrHardcodedPlaces.add(place("c", 55.9538, -3.19));

		// A degree of latitude is about 111 km, so 0.0010, 0.0002, 0.0040 and 0.0005 degrees north
		// are about 110, 22, 450 and 55 m. The 200 m limit drops only "far".
		ArrayList<KmlPlace> near = overlay.selectPlaces(55.9533, -3.19, 200);
		assertEquals(3, near.size());
		assertEquals("a", near.get(0).id);
		assertEquals("c", near.get(1).id);
		assertEquals("b", near.get(2).id);
	}

	@Test
	public void selectPlacesKeepsOnlyTheFiveNearest() throws Exception {
		KmlMapOverlay overlay = new KmlMapOverlay(RuntimeEnvironment.getApplication());
		loaded();

		// about 110 m north, then five places 11 m to 55 m north of the point
		overlay.arrHardcodedPlaces.add(place("b", 55.9543, -3.19));
		// The places step north in 0.0001-degree steps, about 11 m each.
		for (int i = 1; i <= 5; i++)
			overlay.arrHardcodedPlaces.add(place("n" + i, 55.9533 + i * 0.0001, -3.19));

		ArrayList<KmlPlace> near = overlay.selectPlaces(55.9533, -3.19, 200);
		// Six places lie within 200 m; b, at about 110 m, is the sixth nearest and is cut.
		assertEquals(5, near.size());
		assertEquals("n1", near.get(0).id);
		assertEquals("n5", near.get(4).id);
	}

	private static ShadowCanvas drawn(KmlMapOverlay overlay, MapView map) {
		// A bitmap-backed 400 by 400 canvas, whose shadow records each draw call.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		overlay.draw(canvas, map, false);
		return shadowOf(canvas);
	}

	@Test
	public void drawsEveryVenueOfTheBundledKmlAsADotWithItsNameOnceLoaded() throws Exception {
		KmlMapOverlay overlay = new KmlMapOverlay(RuntimeEnvironment.getApplication());
		MapView map = new MapView(RuntimeEnvironment.getApplication(), "key");
		map.layout(0, 0, 400, 400);
		map.getController().setCenter(new GeoPoint(55953300, -3199600)); // the Assembly Rooms' centre
		map.getController().setZoom(18);
		// Before the load, no names are drawn.
		assertEquals(0, drawn(overlay, map).getTextHistoryCount());

		loaded();
		ShadowCanvas canvas = drawn(overlay, map);
		// Each venue is drawn as one oval.
		assertEquals(4, canvas.getOvalPaintHistoryCount()); // the file's four venues
		ShadowCanvas.TextHistoryEvent name = canvas.getDrawnTextEvent(0);
		assertEquals("Assembly Rooms", name.text);
		assertEquals(200, name.x, 0);
		// The map's centre is pixel (200,200) on a 400 by 400 map, and the name is drawn 20 px
		// above it.
		assertEquals(180, name.y, 0);
		// The dot is 20 px across and centred on (200,200).
		assertEquals(new android.graphics.RectF(190, 190, 210, 210), canvas.getDrawnOval(0).oval);
	}
}
