/*
 * Checks the app's LocationManager wrapper over Android's location service. init starts it, locate
 * delivers the next system fix to the listener as a Loc8rLocation, and close stops it. With no fix
 * at all, failure is reported once LOCATE_TIMEOUT has passed. The listener fields record what the
 * manager reported.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.fentazo.android.loc8rengine.Loc8rLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

	private Loc8rLocation fix;
	private boolean failed;

	/**
	 * JUnit builds a new instance for each test, so fix and failed start empty every time.
	 */
	private final LocationManager.LocationManagerListener listener = new LocationManager.LocationManagerListener() {
		public void didDetectLocation(Loc8rLocation location) {
			fix = location;
		}

		public void failedToDetectLocation() {
			failed = true;
		}
	};

	@Test
	public void aFixFromTheLocationServiceIsDelivered() {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager manager = new LocationManager();
		manager.init(app);
		assertTrue(manager.isRunning());
		manager.locate(listener);
		// Idling before any fix exists must not call the listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fix);

		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(55.9486);
		location.setLongitude(-3.1999);
		location.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		// The coordinates must come through unchanged, to within 1e-9 degrees.
		assertEquals(55.9486, fix.getLatitude(), 1e-9);
		assertEquals(-3.1999, fix.getLongitude(), 1e-9);
		assertFalse(failed);

		manager.close();
		assertFalse(manager.isRunning());
	}

	@Test
	public void withoutAFixFailureIsReported() {
		LocationManager manager = new LocationManager();
		manager.init(RuntimeEnvironment.getApplication());
		manager.locate(listener);
		// Advances the main looper's clock by exactly LOCATE_TIMEOUT milliseconds, so a timeout
		// due at that moment fires and reports failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationManager.LOCATE_TIMEOUT));
		assertTrue(failed);
		assertNull(fix);
	}
}
