/*
 * Checks that a tap on one of PhotoPinItemizedOverlay's pins reaches its tap callback with that
 * pin's index, and that a tap outside every pin reaches nothing. The map is laid out at 480 by 800
 * pixels and holds two pins, one at the centre and one at pixel (300,200). Taps are dispatched as
 * touch events through the map, and the callback records each index it hears.
 */
package com.tellenia.android.sdk.adwhere;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoPinItemizedOverlayTest {
	/**
	 * Sends a down and then an up at the same point, 50 ms apart.
	 */
	private static void tap(MapView map, float x, float y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void tapOnPinReachesCallbackWithItsIndex() {
		Context context = RuntimeEnvironment.getApplication();
		MapView map = new MapView(context, "key");
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);
		map.getController().setCenter(new GeoPoint(55953252, -3188267));
		map.getController().setZoom(16);

		// A 40 by 60 pin with bottom-centre bounds spans -20 to 20 across and -60 to 0 upward from
		// its point.
		Bitmap pin = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		PhotoPinItemizedOverlay ppio = new PhotoPinItemizedOverlay(new BitmapDrawable(context.getResources(), pin));
		ppio.addOverlayItem("a", map.getMapCenter(), "A", "first", null, null);
		ppio.addOverlayItem("b", map.getProjection().fromPixels(300, 200), "B", "second", null, null);
		map.getOverlays().add(ppio);
		final List<Integer> tapped = new ArrayList<Integer>();
		ppio.setOnTapCallback(new PhotoPinItemizedOverlay.OnTapCallback() {
			public void doOnTap(int id) {
				tapped.add(id);
			}
		});

		// the pin stands above its point (bottom-centre bounds)
		tap(map, 305, 170);
		// Pixel (305,170) is 5 right of and 30 above pin 1's point (300,200), so it lies inside
		// that pin's bounds.
		assertEquals(Arrays.asList(1), tapped);
		tap(map, 240, 380);
		// The centre of a 480 by 800 map is (240,400), so (240,380) is 20 above pin 0's point.
		assertEquals(Arrays.asList(1, 0), tapped);
		// beside a pin and below its point: no item
		tap(map, 100, 700);
		tap(map, 300, 215);
		// (300,215) is 15 below pin 1's point, past the bounds' bottom edge of 0, and (100,700) is
		// far from both pins, so neither tap is recorded.
		assertEquals(Arrays.asList(1, 0), tapped);
	}
}
