/*
 * Checks AutoCheckin against fixes fed through Robolectric's location shadow and the stub server's
 * saved places. A run far from every place checks in nowhere. A run beside the Assembly Rooms
 * checks in once and records current_placeId, and a further run there adds no second check-in.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AutoCheckinTest extends AppServerTestBase {

	/**
	 * The stub server's id for the Assembly Rooms. The settings test waits on the same id.
	 */
	private static final String ASSEMBLY_ROOMS = "4b0588e1f964a520f5c322e3";

	/**
	 * Stamps the fix with the current wall-clock and elapsed-realtime times, then lets the main
	 * looper move on a second.
	 */
	private void moveTo(double latitude, double longitude) {
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Shadows.shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a second apart, as asked
	}

	/** Ana's check-ins at the Assembly Rooms, as the server has them. */
	private int anasCheckins() throws InterruptedException {
		// Counts only check-ins whose userid is 1, Ana's id on the stub server.
		int count = 0;
		for (JsonElement checkin : send(new ServerRequest().path("place/checkins.json").param("id", ASSEMBLY_ROOMS)).body.getAsJsonArray()) {
			count += checkin.getAsJsonObject().get("userid").getAsInt() == 1 ? 1 : 0;
		}
		return count;
	}

	@Test
	public void checksInOnceAtASavedPlaceInReachAndNotOutOfReach() throws Exception {
		signIn("ana@example.com", "festival");
		// Resets the static place id so only this test's check-in can set it.
		AutoCheckin.current_placeId = null;
		// The app's LocationManager is started first, so AutoCheckin has fixes to work from.
		new LocationManager().init(app);
		AutoCheckin autoCheckin = new AutoCheckin(app);

		moveTo(55.9600, -3.2500);
		autoCheckin.run();
		// Settling rather than awaiting because nothing should happen here.
		settle();
		assertEquals(0, anasCheckins());
		assertNull(AutoCheckin.current_placeId);

		moveTo(55.9531, -3.1989); // about 15 m from the Assembly Rooms
		autoCheckin.run();
		await(() -> ASSEMBLY_ROOMS.equals(AutoCheckin.current_placeId));
		assertEquals(1, anasCheckins());

		// A run at the same place, with current_placeId already set to it, must leave the count at
		// 1.
		autoCheckin.run();
		settle();
		assertEquals(1, anasCheckins());
	}
}
