/*
 * Tests AdwhereManager.getAds against a stub ad server found through the snapp.ads.url property.
 * Zones within the radius come back with their logos and ad images in the static hashMapBitmap
 * cache, and a failed request gives the listener null. The cache is cleared before each test, so
 * every image must be fetched again.
 */
package com.tellenia.android.sdk.adwhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.AdServer;
import stubs.servers.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdwhereManagerTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new AdServer().start(0);
		System.setProperty("snapp.ads.url", server.url());
		// The bitmap cache is static, so it is emptied here to stop images from an earlier test
		// satisfying the checks.
		AdwhereManager.hashMapBitmap.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Asks for ads and waits for the listener, which runs on the main thread. */
	private static List<ArrayList<AdwhereZone>> getAds(double lat, double lng, int radius) throws InterruptedException {
		// Every listener call is collected, so the test can check there was exactly one.
		final List<ArrayList<AdwhereZone>> heard = new ArrayList<ArrayList<AdwhereZone>>();
		final Thread main = Thread.currentThread();
		AdwhereManager.getAds(lat, lng, AdwhereManager.COUNT, radius, zones -> {
			// The listener must run on the test's main thread.
			assertEquals(main, Thread.currentThread());
			heard.add(zones);
		});
		// Polls for up to 500 × 20 ms, which is 10 s, idling the main looper each time so the
		// posted callback can run.
		for (int i = 0; i < 500 && heard.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, heard.size());
		return heard;
	}

	@Test
	public void zonesNearThePointComeWithTheirLogosAndNoneOutsideTheRadius() throws Exception {
		// the Royal Mile: two zones within 500 m, the one in Leith is not
		ArrayList<AdwhereZone> zones = getAds(55.949, -3.193, 500).get(0);
		assertEquals(2, zones.size());
		AdwhereZone coffee = zones.get(0);
		assertEquals("Grassmarket Coffee", coffee.name);
		assertEquals(55947600, coffee.geoPoint.getLatitudeE6());
		assertEquals("Two flat whites for the price of one", coffee.ads.get(0).body);
		assertNotNull(AdwhereManager.hashMapBitmap.get(coffee.logo));
		assertNotNull(AdwhereManager.hashMapBitmap.get(coffee.ads.get(0).image));
		assertNotNull(AdwhereManager.hashMapBitmap.get(zones.get(1).logo));

		// At 50 m neither of the zones found within 500 m is in reach, so the list is empty rather
		// than null.
		assertTrue(getAds(55.949, -3.193, 50).get(0).isEmpty());
	}

	@Test
	public void failedRequestGivesNull() throws Exception {
		// Pointing at the /missing path makes the request fail, so the listener is given null,
		// which is stored as the list's single element.
		System.setProperty("snapp.ads.url", server.url() + "/missing");
		assertNull(getAds(55.949, -3.193, 500).get(0));
	}
}
