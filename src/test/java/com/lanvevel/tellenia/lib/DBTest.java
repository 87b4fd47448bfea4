/*
 * Checks DB's stored networks and auto check-in places directly on the Robolectric application,
 * with no server. storeNetwork turns on both a network and its check-in sharing.
 * networkCheckinDisable turns off only the sharing, and deleteNetwork removes the network while
 * leaving the others.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

	@Test
	public void checkinSharingGoesOffWithoutDisablingAndDeleteDisables() {
		DB db = new DB(RuntimeEnvironment.getApplication());
		assertFalse(db.networkEnabled("twitter"));
		db.storeNetwork("twitter");
		db.storeNetwork("facebook");
		assertTrue(db.networkCheckinEnabled("twitter"));

		db.networkCheckinDisable("twitter");
		assertTrue(db.networkEnabled("twitter"));
		assertFalse(db.networkCheckinEnabled("twitter"));
		assertTrue(db.networkCheckinEnabled("facebook"));

		db.deleteNetwork("twitter");
		assertFalse(db.networkEnabled("twitter"));
		assertTrue(db.networkEnabled("facebook"));
	}

	@Test
	public void autocheckinsAreReplacedAndIncompletePlacesLeftOut() {
		DB db = new DB(RuntimeEnvironment.getApplication());
		// Of the three places only "a" has a placeid, latitude and longitude. "b" lacks a latitude
		// and "c" a placeid, so one place is kept, with its radius of 50.
		db.storeAutocheckins(JsonParser.parseString("[{\"placeid\":\"a\",\"latitude\":55.95,\"longitude\":-3.19,\"radius\":50},"
				+ "{\"placeid\":\"b\",\"longitude\":-3.19},{\"name\":\"c\",\"latitude\":55.9,\"longitude\":-3.1}]"));
		assertEquals(1, db.getAutocheckins().size());
		assertEquals(50, db.getAutocheckins().get(0).getAsJsonObject().get("radius").getAsDouble(), 0);

		// Storing a new list replaces the old one. The error object that follows is not a list and
		// changes nothing, so "d" is the only place left.
		db.storeAutocheckins(JsonParser.parseString("[{\"placeid\":\"d\",\"latitude\":55.9,\"longitude\":-3.1}]"));
		db.storeAutocheckins(JsonParser.parseString("{\"error\":\"Please sign in\"}"));
		assertEquals(1, db.getAutocheckins().size());
		assertEquals("d", db.getAutocheckins().get(0).getAsJsonObject().get("placeid").getAsString());
	}
}
