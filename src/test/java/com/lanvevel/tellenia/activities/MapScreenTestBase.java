package com.lanvevel.tellenia.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.lanvevel.tellenia.activities.map.MyMap;
import com.google.gson.JsonObject;
import com.lanvevel.tellenia.lib.AppServerTestBase;
import com.lanvevel.tellenia.lib.Network;
import com.lanvevel.tellenia.lib.network.Network_Facebook;
import com.tellenia.android.snapp.edinburgh.R;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.servers.AppServer;
import stubs.servers.IndoorMapServer;
import stubs.servers.StubServer;
import stubs.servers.VenueServer;

/**
 * The map screen's tests: the app, venue and indoor map server stand-ins, Ana signed in, the map
 * screen opened. The host draws the map's frames (frame()) and hands it location fixes and taps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MapScreenTestBase extends AppServerTestBase {
	protected StubServer venues, indoor;
	protected ActivityController<MapActivity> screen;
	protected MapActivity activity;
	protected MyMap map;
	/** The check-in loads the app server was asked for, each as its parameters, in order. */
	protected final List<Map<String, String>> loads = new CopyOnWriteArrayList<Map<String, String>>();
	/** While set, the app server holds each check-in load and friends list until it is counted down. */
	protected volatile CountDownLatch hold;
	/** The profile photos the app server was asked for; while photos is set, it holds each until counted down. */
	protected final AtomicInteger photoAsks = new AtomicInteger();
	protected volatile CountDownLatch photos;

	@Override
	protected AppServer newServer() throws IOException {
		return new AppServer() {
			@Override
			protected void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals("/checkin.json")) {
					Map<String, String> params = new HashMap<String, String>();
					parseForm(exchange.getRequestURI().getRawQuery(), params);
					loads.add(params);
					pass(hold);
				}
				if (exchange.getRequestURI().getPath().equals("/user/invite_network_friends.json")) {
					pass(hold);
				}
				if (exchange.getRequestURI().getPath().matches("/user/\\d+/photo\\.jpg")) {
					photoAsks.incrementAndGet();
					pass(photos);
				}
				super.handle(exchange);
			}
		};
	}

	private static void pass(CountDownLatch latch) {
		if (latch != null)
			try {
				latch.await();
			} catch (InterruptedException e) {
			}
	}

	@Before
	public void signInAna() throws Exception {
		venues = new VenueServer().start(0);
		indoor = new IndoorMapServer().start(0);
		System.setProperty("snapp.venue.url", venues.url());
		System.setProperty("snapp.indoor.url", indoor.url());
		System.setProperty("snapp.icons.url", indoor.url());
		BaseActivity.latestLocation = null;
		signIn("ana@example.com", "festival");
	}

	@After
	public void closeMap() {
		if (hold != null)
			hold.countDown();
		if (photos != null)
			photos.countDown();
		if (screen != null)
			screen.pause().stop().destroy();
		venues.stop();
		indoor.stop();
	}

	/** Ana links her Facebook account (the stand-in signs in at once). */
	protected static void linkFacebook() throws InterruptedException {
		final boolean[] linked = new boolean[1];
		new Network_Facebook().enable(new Network.NetworkListener() {
			public void networkDidEnable(String ref, JsonObject userInfo) {
				linked[0] = true;
			}

			public void networkDidNotEnable(boolean supressDialogs) {
			}
		}, true);
		await(() -> linked[0]);
	}

	/** Opens the map screen; it waits for a fix from fix() (none is known before). */
	protected void open() {
		open(null);
	}

	/** Opens the map screen with the last known location, or none. */
	protected void open(Location known) {
		shadowOf(locations()).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, known);
		screen = Robolectric.buildActivity(MapActivity.class).setup();
		activity = screen.get();
		map = (MyMap) activity.findViewById(R.id.mapview);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Location location(double lat, double lng) {
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	protected void fix(double lat, double lng) {
		shadowOf(locations()).simulateLocation(location(lat, lng));
		idle();
	}

	private android.location.LocationManager locations() {
		return (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The host draws a frame of the map when the map has asked for one. */
	protected void frame() {
		if (shadowOf(map).wasInvalidated()) {
			shadowOf(map).clearWasInvalidated();
			map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		idle();
	}

	/** What a pin's marker draws (Robolectric's record of the canvas calls). */
	protected static String drawn(OverlayItem pin) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888));
		canvas.translate(20, 60);
		pin.getMarker(0).draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	/** A small PNG, base64, as photos are sent to the server. */
	protected static String photo() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(17, 13, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	protected static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A tap on the pin standing at point (a pin's body is above its point), in the map's middle. */
	protected void tapPin(GeoPoint point) {
		map.getController().setCenter(point);
		Point p = map.getProjection().toPixels(point, null);
		tap(map, p.x, p.y - 10);
	}

	protected <T> T overlay(Class<T> type) {
		for (Overlay overlay : map.getOverlays())
			if (type.isInstance(overlay))
				return type.cast(overlay);
		return null;
	}

	protected static GeoPoint point(double lat, double lng) {
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}
}
