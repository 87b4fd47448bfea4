/*
 * Checks BradetoDataParser on hand-made JSON. A level becomes a venue on the floor that the
 * community lists for that level's id. Its drawing coordinates, in metres, are turned into
 * microdegrees by the community drawing's transform. A second test checks that the stream reader
 * keeps a multi-byte character whole across its first 4096-byte read.
 */
package com.tellenia.android.sdk.bradeto.json;

import static org.junit.Assert.assertEquals;

import com.tellenia.android.sdk.map.json.MapVenue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BradetoDataParserTest {

	@Test
	public void levelJsonBecomesAVenueOnItsFloorPlacedByTheCommunitysTransform() {
		// Teviot Row House's first floor: 40 x 30 metres, x east and y south of its corner
		String community = "{\"nm\": \"Teviot Row House\", \"d\": [{\"t\": [1.6038e-05, 0, 0, -8.983e-06, -3.1893, 55.9451], "
				+ "\"lvl\": [{\"id\": 101, \"z\": 0, \"nm\": \"Ground\"}, {\"id\": 102, \"z\": 1, \"nm\": \"First\"}]}]}";
		String level = "{\"cid\": 78, \"id\": 102, \"g\": [{\"t\": \"Building\", \"shp\": [[0, 0, 0, 40, 0, 40, 30, 0, 30]], \"mx\": 20, \"my\": 15}, "
				+ "{\"t\": \"Unit\", \"shp\": [[0, 2, 2, 30, 2, 30, 18, 2, 18]], \"mx\": 16, \"my\": 10}, {\"t\": \"Label\", \"mx\": 1, \"my\": 1}]}";
		// The null level gives no venue, and level 102 matches the community entry with z 1, named
		// First.
		ArrayList<MapVenue> venues = BradetoDataParser.parseWholeCommunity(new ArrayList<String>(Arrays.asList(level, null)), community);

		assertEquals(1, venues.size());
		MapVenue venue = venues.get(0);
		assertEquals("Teviot Row House 78:1 [0, 1]", venue.name + " " + venue.getIndex() + " " + venue.arrayFloors);
		assertEquals("First", venue.arrayFloorInfo.get(0).display);
		// The outline's first number is followed by four x,y corners, which give four perimeter
		// points.
		assertEquals(4, venue.perimeter.size());
		// to within rounding (a few microdegrees)
		assertEquals(55945100, venue.gpNW.getLatitudeE6(), 5);
		assertEquals(-3189300, venue.gpNW.getLongitudeE6(), 5);
		// The numbers follow longitude = t0·x + t1·y + t4 and latitude = t2·x + t3·y + t5. Corner
		// (40,30) gives -3.1893 + 40 × 1.6038e-05 = -3.18865848 and 55.9451 - 30 × 8.983e-06 =
		// 55.94483051.
		assertEquals(55944830, venue.gpSE.getLatitudeE6(), 5);
		assertEquals(-3188658, venue.gpSE.getLongitudeE6(), 5);
		assertEquals(55944965, venue.centroid.getLatitudeE6(), 5);
		// The centroid comes from mx, my (20,15): longitude -3.18897924 and latitude 55.944965.
		assertEquals(-3188979, venue.centroid.getLongitudeE6(), 5);
		// Only the Unit becomes a room; the Building outline is the venue itself and the Label has
		// no outline.
		assertEquals(1, venue.rooms.size());
		assertEquals(55945010, venue.rooms.get(0).centroid.getLatitudeE6(), 5);
		// The room's centre (16,10) gives -3.1893 + 16 × 1.6038e-05 = -3.18904339.
		assertEquals(-3189043, venue.rooms.get(0).centroid.getLongitudeE6(), 5);
	}

	@Test
	public void aCharacterAcrossTheFirstReadOfTheStreamStaysWhole() throws Exception {
		// the two bytes of the first e-acute fall on either side of the 4096-byte read
		String csv = "x".repeat(4095) + "\u00e9,Caf\u00e9 Royal";
		// The é's two bytes sit at offsets 4095 and 4096, on either side of the first read.
		assertEquals(csv, BradetoDataParser.inputStreamToString(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8))));
	}
}
