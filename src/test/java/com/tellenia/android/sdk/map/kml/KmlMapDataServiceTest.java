/*
 * Checks KmlMapDataService.getDfpnDataSet on two bundled KML raw resources. The festival file
 * gives twelve placemarks whose snippets are all venue numbers. The outline file gives a
 * placemark's description, corner points, northwest and southeast corners and centre, all in
 * microdegrees.
 */
package com.tellenia.android.sdk.map.kml;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.tellenia.android.snapp.edinburgh.R;

import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KmlMapDataServiceTest {

	@Test
	public void festivalVenuesFileGivesPlacemarksWithNumbersAndCentres() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<KmlMapPlacemark> venues;
		// try-with-resources closes the raw resource stream once parsing ends.
		try (InputStream in = context.getResources().openRawResource(R.drawable.efv2014)) {
			venues = KmlMapDataService.getDfpnDataSet(in).getPlacemarks();
		}
		assertEquals(12, venues.size());
		KmlMapPlacemark first = venues.get(0);
		assertEquals("Assembly Rooms", first.title);
		assertEquals("20", first.snippet);
		assertEquals(55953300, first.gpCentre.getLatitudeE6());
		assertEquals(-3199600, first.gpCentre.getLongitudeE6());
		// parseInt throws on any snippet that is not a number, which fails the test.
		for (KmlMapPlacemark p : venues) {
			Integer.parseInt(p.snippet);
		}
	}

	@Test
	public void outlineGivesCornersCentreAndSimpleData() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		KmlMapPlacemark p;
		try (InputStream in = context.getResources().openRawResource(R.drawable.efv)) {
			p = KmlMapDataService.getDfpnDataSet(in).getPlacemarks().get(0);
		}
		assertEquals("20", p.description);
		assertEquals(5, p.gpCoords.size());
		assertEquals(55953500, p.gpNW.getLatitudeE6());
		assertEquals(-3200000, p.gpNW.getLongitudeE6());
		assertEquals(55953100, p.gpSE.getLatitudeE6());
		assertEquals(-3199200, p.gpSE.getLongitudeE6());
		// The centre is the midpoint of the corners: (55953500 + 55953100) / 2 = 55953300.
		assertEquals(55953300, p.gpCentre.getLatitudeE6());
	}
}
