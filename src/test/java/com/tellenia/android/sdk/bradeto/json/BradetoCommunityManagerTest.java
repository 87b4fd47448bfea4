/*
 * Checks BradetoCommunityManager against a stub indoor map server. Once the manager has a session
 * token, it loads community 78 either whole (every level of every building) or simple (each
 * building's first level), and a single level fetched by id is placed in its community and on its
 * floor. The server runs on a free port for the whole class. Its address goes out through the
 * snapp.indoor.url system property, which is set before any manager is made. Venues are compared
 * through a compact "name building/floor;" string.
 */
package com.tellenia.android.sdk.bradeto.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellenia.android.sdk.map.json.BasicBlock;
import com.tellenia.android.sdk.map.json.MapVenue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.IndoorMapServer;
import stubs.servers.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BradetoCommunityManagerTest
{
	private static StubServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the stub take any free port, and url() then reports the port it took.
		server = new IndoorMapServer().start(0);
		System.setProperty("snapp.indoor.url", server.url());
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	private static String describe(List<MapVenue> venues)
	{
		StringBuilder s = new StringBuilder();
		for (MapVenue venue : venues)
			s.append(venue.name).append(' ').append(venue.buildingId).append('/').append(venue.floor).append(';');
		return s.toString();
	}

	/** A manager of community 78 that has its session token from the server. */
	private static BradetoCommunityManager manager() throws InterruptedException
	{
		BradetoCommunityManager manager = new BradetoCommunityManager(78);
		final boolean[] received = { false };
		manager.getSessionToken(new BradetoCommunityManager.OnSessionTokenReceivedListener() {
			public void onReceived()
			{
				received[0] = true;
			}
		});
		// The listener runs from the main looper, so the loop idles that looper again and again
		// until the token arrives: up to 200 rounds of 25 ms, about five seconds.
		for (int i = 0; i < 200 && !received[0]; i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(received[0]);
		return manager;
	}

	@Test
	public void wholeCommunityGivesEveryLevelOfBothBuildingsAndSimpleTheFirstOfEach() throws Exception
	{
		BradetoCommunityManager manager = manager();
		ArrayList<MapVenue> venues = manager.parseWholeCommunity();
		// the community's first drawing, the square, is not a building
		assertEquals("Teviot Row House 2/0;Teviot Row House 2/1;Teviot Row House 2/2;McEwan Hall 3/0;McEwan Hall 3/1;", describe(venues));
		// The ground floor of Teviot Row House comes first in the expected order.
		MapVenue ground = venues.get(0);
		// to within float rounding (4 microdegrees at this latitude)
		assertEquals(55944965, ground.centroid.getLatitudeE6(), 5);
		assertEquals(-3188979, ground.centroid.getLongitudeE6(), 5);
		assertEquals(1, ground.perimeters.size());
		// The ground-floor venue lists all three floors of its building, not just its own.
		assertEquals("[0, 1, 2]", ground.arrayFloors.toString());
		List<String> rooms = new ArrayList<String>();
		for (BasicBlock room : ground.rooms)
			rooms.add(room.name);
		assertEquals("[Box Office, Bar, Toilets, Stairs]", rooms.toString());
		// Index 3 is McEwan Hall's ground floor.
		assertEquals(55945715, venues.get(3).centroid.getLatitudeE6(), 5);

		assertEquals("Teviot Row House 2/0;McEwan Hall 3/0;", describe(manager.parseCommunitySimple()));
	}

	@Test
	public void aLevelFromTheServerIsPlacedInItsCommunityAndOnItsFloor() throws Exception
	{
		BradetoCommunityManager manager = manager();
		// level 11, the square, is the only level of the community's first drawing
		ArrayList<MapVenue> venues = BradetoDataParser.parseWholeCommunity(new ArrayList<String>(Arrays.asList(manager.httpRequestLevel(11))), manager.httpRequestCommunity());
		// The index joins the community id and the floor: community 78, floor 0.
		assertEquals("78:0", venues.get(0).getIndex());
	}
}
