/*
 * Checks three services built on a shared indoor map manager: a route between rooms on two levels,
 * returned as a route layer with a line and a marker on each level; location fixes from a
 * provider, shown and moved as one marker; and a compass that turns the view by the heading. Each
 * test opens community 78 and takes what it needs from the helper's next() before acting. Location
 * and compass both stay idle until some map view has been given the manager, as the asserted call
 * list and the listener checks show.
 */
package com.bradeto.mapapi.standard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.IndoorMapHelper;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MLatLonPoint;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.location.MLocationProvider;
import com.bradeto.mapapi.render.BradetoMapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class RouteAndLocationTest
{
	@ClassRule
	public static final ExternalResource server = IndoorMapHelper.server();

	@Test
	public void routeBetweenRoomsOnTwoLevelsComesAsTheRouteLayer() throws Exception
	{
		IndoorMapHelper events = new IndoorMapHelper();
		BradetoManager manager = IndoorMapHelper.manager(events);
		MapData mapData = manager.getMapData();
		mapData.openCommunity(78);
		// Slot 1 of what next() returns is the level just loaded: first the ground level the
		// community opens on, then the one loaded by setLevel(102).
		DrawingLevel ground = (DrawingLevel) events.next()[1];
		mapData.setLevel(102);
		DrawingLevel first = (DrawingLevel) events.next()[1];

		RouteManager routeManager = new RouteManager();
		routeManager.connect(manager);
		// Start and end are whatever the hit check finds at level coordinates (8, 7) on the ground
		// and (16, 10) on the first level.
		routeManager.setStart(ground.geometryHitCheck(8, 7, true));
		routeManager.setEnd(first.geometryHitCheck(16, 10, true));
		assertEquals("Debating Hall", routeManager.getEndTitle());
		// The callback may run on another thread, so its result goes through a blocking queue;
		// poll gives null after 30 seconds, which fails the assertion instead of hanging the test.
		final BlockingQueue<String> result = new LinkedBlockingQueue<String>();
		routeManager.requestRoute(new RouteManager.RouteCallback() {
			public void onRouteCompleted(RouteInfo routeInfo)
			{
				result.add("done " + routeInfo.getEnd().title);
			}

			public void onRouteError(RouteInfo routeInfo, int errorCode)
			{
				result.add("error " + errorCode);
			}
		});
		assertEquals("done Debating Hall", result.poll(30, TimeUnit.SECONDS));

		// The route layer comes first in the layer list.
		assertEquals(RouteManager.ROUTE_LAYER_NAME, mapData.getLayerList().get(0).getName());
		// Box Office (8, 7) to the stairs (35, 24), then from the stairs up to the Debating Hall (16, 10)
		assertEquals(new RectF(8, 7, 35, 24), ground.getGeometryOverlays().get(0).getBounds());
		// Each level's route line is bounded by its two ends, min and max per axis: (16, 10) and
		// (35, 24) give left 16, top 10, right 35, bottom 24.
		assertEquals(new RectF(16, 10, 35, 24), first.getGeometryOverlays().get(0).getBounds());
		// The start marker stands on the ground level and the end marker on the first level, each
		// within 0.01 units.
		assertArrayEquals(new float[] { 8, 7 }, ground.getMarkerOverlays().get(0).getMarkerXY(ground), 0.01f);
		assertArrayEquals(new float[] { 16, 10 }, first.getMarkerOverlays().get(0).getMarkerXY(first), 0.01f);
	}

	@Test
	public void providerFixesShowAndMoveTheLocationMarker() throws Exception
	{
		IndoorMapHelper events = new IndoorMapHelper();
		BradetoManager manager = IndoorMapHelper.manager(events);
		manager.getMapData().openCommunity(78);
		DrawingLevel ground = (DrawingLevel) events.next()[1];

		final List<String> calls = new ArrayList<String>();
		BradetoLocationManager locationManager = new BradetoLocationManager(RuntimeEnvironment.getApplication());
		locationManager.connect(manager);
		// The stub provider logs each call, so the order of set, on and off can be asserted.
		locationManager.setLocationProvider(new MLocationProvider() {
			public void setLocationManager(BradetoLocationManager m) { calls.add("set"); }
			public Location getLastKnownLocation() { return null; }
			public void gpsListenerActivated() { calls.add("on"); }
			public void gpsListenerDeactivated(boolean disableGps) { calls.add("off " + disableGps); }
		});
		locationManager.enableLocation();
		// location waits for a map view
		new BradetoMapView(RuntimeEnvironment.getApplication(), null).init(manager);
		// Exactly set then on: nothing reached the provider between enableLocation and the view's
		// init.
		assertEquals(Arrays.asList("set", "on"), calls);

		// Teviot Row House's map (20, 15), then (30, 10)
		locationManager.onLocationChanged(new MLatLonPoint(55.94510 - 15 * 8.983e-6, -3.18930 + 20 * 1.6038e-5), 5);
		// Each fix is one origin shifted by a latitude step per map y and a longitude step per map
		// x, so the multipliers 20 and 15 put the marker at (20, 15).
		assertArrayEquals(new float[] { 20, 15 }, ground.getMarkerOverlays().get(0).getMarkerXY(ground), 0.01f);
		locationManager.onLocationChanged(new MLatLonPoint(55.94510 - 10 * 8.983e-6, -3.18930 + 30 * 1.6038e-5), 5);
		// The second fix moves the one location marker rather than adding another.
		assertEquals(1, ground.getMarkerOverlays().size());
		assertArrayEquals(new float[] { 30, 10 }, ground.getMarkerOverlays().get(0).getMarkerXY(ground), 0.01f);

		locationManager.disableLocation();
		assertTrue(ground.getMarkerOverlays().isEmpty());
		// Disabling removes the marker and passes true to the provider's deactivation, which is
		// logged as the third call.
		assertEquals("off true", calls.get(2));
	}

	@Test
	public void theCompassTurnsTheMapBackByTheHeadingOnceThereIsAMapView() throws Exception
	{
		IndoorMapHelper events = new IndoorMapHelper();
		BradetoManager manager = IndoorMapHelper.manager(events);
		manager.getMapData().openCommunity(78);
		events.next();
		Context context = RuntimeEnvironment.getApplication();
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(orientation);
		BradetoLocationManager locationManager = new BradetoLocationManager(context);
		// Enable and disable are called before connect; after connect, enabling still registers no
		// listener until a map view is given the manager.
		locationManager.enableCompass();
		locationManager.disableCompass();
		locationManager.connect(manager);
		locationManager.enableCompass();
		assertFalse(sensors.hasListener(locationManager));
		new BradetoMapView(context, null).init(manager);
		assertTrue(sensors.hasListener(locationManager));

		// heading 30 degrees east of north on Teviot Row House's north-up drawing
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 30, 0, 0 }).build());
		// A heading of 30 degrees turns the view region by −30, turning the map back by the
		// heading.
		assertEquals(-30, manager.getViewRegion().getAngleDegrees(), 0.01);
		locationManager.disableCompass();
		assertFalse(sensors.hasListener(locationManager));
		// Disabling unregisters the listener and puts the angle back to exactly 0.
		assertEquals(0, manager.getViewRegion().getAngleDegrees(), 0);
	}
}
