/*
 * Checks ComManager's venue queries against a stub venue server, parsing each reply with
 * MapDataParser.parseLevel3. A bounding box gives the venues inside it and an empty box gives
 * none. A building id with a floor gives that floor's plan, and an icon can be fetched by its
 * type. Each test clears the session key first, so neither test depends on the key the other left
 * behind.
 */
package com.tellenia.android.sdk.map.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.StubServer;
import stubs.servers.VenueServer;

@RunWith(RobolectricTestRunner.class)
public class ComManagerTest {
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new VenueServer().start(0);
		// The stub's address is published through this system property before any query runs.
		System.setProperty("snapp.venue.url", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void boxGivesItsVenuesAndAnEmptyBoxNone() {
		ComManager.resetSessionKey();
		// the first reply hands out the session key that the next query must carry
		assertTrue(MapDataParser.parseLevel3(ComManager.httpRequest(55.99, -3.0, 55.98, -3.01, 3, 0, 0)).isEmpty());

		// George Street: the Assembly Rooms, not the Usher Hall
		ArrayList<MapVenue> venues = MapDataParser.parseLevel3(ComManager.httpRequest(55.954, -3.198, 55.952, -3.201, 3, 0, 0));
		assertEquals(1, venues.size());
		MapVenue v = venues.get(0);
		assertEquals(101, v.buildingId);
		assertEquals("Assembly Rooms", v.name);
		assertEquals(0, v.floor);
		// Latitude 55.9533, in microdegrees.
		assertEquals(55953300, v.centroid.getLatitudeE6());
		assertEquals(2, v.arrayFloorInfo.size());
		assertEquals("Ballroom", v.rooms.get(0).name);
		assertEquals("bar", v.rooms.get(0).icon.type);
		assertEquals("toilet", v.icons.get(1).type);
	}

	@Test
	public void buildingAndFloorGiveThatFloorsPlan() {
		ComManager.resetSessionKey();
		ArrayList<MapVenue> venues = MapDataParser.parseLevel3(ComManager.httpRequest(55.954, -3.198, 55.952, -3.201, 3, 101, 1));
		assertEquals(1, venues.size());
		assertEquals(1, venues.get(0).floor);
		assertEquals("Edinburgh Suite", venues.get(0).rooms.get(0).name);
		// The room's angle comes back in radians; here it is a right angle.
		assertEquals(Math.PI / 2, venues.get(0).rooms.get(0).angle, 1e-9);
		assertNotNull(ComManager.httpRequestIcon("bar"));
	}
}
