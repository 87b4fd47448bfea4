/*
 * Loads places through Place from the stub server after sign-in. A Foursquare place arrives
 * wrapped in a "venue" object, while a Facebook page arrives as the object itself. load waits on
 * the main looper until didLoadPlace hands over a non-null object.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest extends AppServerTestBase {

	/**
	 * If the listener is never called or is given null, await fails the test after 30 s.
	 */
	private JsonObject load(Place.PlaceNetwork network, String id) throws InterruptedException {
		final JsonObject[] place = new JsonObject[1];
		new Place().network(network).id(id).listener(new Place.PlaceListener() {
			public void didLoadPlace(JsonObject loaded) {
				place[0] = loaded;
			}
		}).execute();
		await(() -> place[0] != null);
		return place[0];
	}

	@Test
	public void foursquareWrapsThePlaceInVenueAndFacebookDoesNot() throws Exception {
		signIn("ana@example.com", "festival");
		JsonObject venue = load(Place.PlaceNetwork.Foursquare, "4b0588e1f964a520f5c322e3").getAsJsonObject("venue");
		assertEquals("Assembly Rooms", venue.get("name").getAsString());
		// The venue's latitude is read from its nested location object and compared to within
		// 1e-9.
		assertEquals(55.953, venue.getAsJsonObject("location").get("lat").getAsDouble(), 1e-9);

		JsonObject page = load(Place.PlaceNetwork.Facebook, "114254378585823");
		assertNull(page.get("venue"));
		assertEquals("Edinburgh Castle", page.get("name").getAsString());
		assertEquals("Castlehill", page.getAsJsonObject("location").get("street").getAsString());
	}
}
