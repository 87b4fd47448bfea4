/*
 * Checks MapDataParser.parseLevel3 and VenueCache on a fixed two-venue reply. Points are read as
 * longitude then latitude and kept in microdegrees, and a venue's northwest corner is taken from
 * its perimeter. The floor list is reversed so the top floor comes first. Malformed JSON, or JSON
 * without a list, gives an empty list rather than an error. The cache test shows setVenues
 * replacing what the cache held and addVenues adding to it.
 */
package com.tellenia.android.sdk.map.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class MapDataParserTest {
	/**
	 * Pairs are [longitude, latitude], and the second venue leaves out every block array.
	 */
	private static final String LEVEL3 = "{\"list\":["
			+ "{\"building\":7,\"name\":\"Assembly Hall\",\"floor\":1,\"floors\":[[\"G\",0],[\"1\",1]],"
			+ "\"perimeter\":[[-3.25,55.5],[-3.0,55.5],[-3.0,55.75]],\"centroid\":[-3.125,55.625],"
			+ "\"icons\":[],\"corridors\":[],\"halls\":[],\"passages\":[],\"holes\":[],\"rooms\":[]},"
			+ "{\"building\":9,\"name\":\"Pleasance\",\"floor\":0,\"floors\":[[\"G\",0]],"
			+ "\"perimeter\":[[-3.5,55.25]],\"centroid\":[-3.5,55.25]}]}";

	@Test
	public void level3GivesVenuesWithCentroidsAndFloors() {
		ArrayList<MapVenue> venues = MapDataParser.parseLevel3(LEVEL3);

		assertEquals(2, venues.size());
		MapVenue hall = venues.get(0);
		assertEquals(7, hall.buildingId);
		assertEquals("Assembly Hall", hall.name);
		assertEquals(1, hall.floor);
		// Centroid [-3.125, 55.625] gives latitude 55625000 and longitude -3125000.
		assertEquals(55625000, hall.centroid.getLatitudeE6());
		assertEquals(-3125000, hall.centroid.getLongitudeE6());
		// These are the highest latitude (55.75) and the lowest longitude (-3.25) among the three
		// perimeter points.
		assertEquals(55750000, hall.gpNW.getLatitudeE6());
		assertEquals(-3250000, hall.gpNW.getLongitudeE6());
		// the floor list runs top floor first
		assertEquals(2, hall.arrayFloorInfo.size());
		// Input floors G (0) then 1 (1) come out as 1 then G.
		assertEquals(1, hall.arrayFloorInfo.get(0).index);
		assertEquals("G", hall.arrayFloorInfo.get(1).display);
		// a venue without the block arrays still comes back
		assertEquals(9, venues.get(1).buildingId);
		assertEquals(55250000, venues.get(1).centroid.getLatitudeE6());
	}

	@Test
	public void badJsonGivesEmptyList() {
		// First cut-off JSON, then valid JSON that has no "list" key.
		assertTrue(MapDataParser.parseLevel3("{\"list\":[{\"building\"").isEmpty());
		assertTrue(MapDataParser.parseLevel3("{\"venues\":[]}").isEmpty());
	}

	@Test
	public void aCacheGivenNewVenuesForgetsTheOldOnes() {
		ArrayList<MapVenue> venues = MapDataParser.parseLevel3(LEVEL3);
		VenueCache cache = new VenueCache();
		cache.setVenues(new ArrayList<MapVenue>(venues.subList(0, 1)));
		cache.setVenues(new ArrayList<MapVenue>(venues.subList(1, 2)));
		// The second setVenues dropped building 7.
		assertFalse(cache.isVenueAvailable(7, 1));
		// addVenues reports true for a venue the cache no longer holds, and afterwards the cache
		// holds both buildings.
		assertTrue(cache.addVenues(new ArrayList<MapVenue>(venues.subList(0, 1))));
		assertEquals(2, cache.getAllVenues().size());
	}
}
