/*
 * Tests BradetoManager: how map view listeners hear of a view and of closing, and that the
 * language set becomes part of each map data request path sent to the stub server.
 */
package com.bradeto.mapapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradeto.mapapi.render.BradetoMapView;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.servers.IndoorMapServer;
import stubs.servers.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BradetoManagerTest
{
	@Test
	public void mapViewListenersHearTheViewOnceAndNullOnCloseAndRedrawNeedsAView()
	{
		BradetoManager manager = new BradetoManager();
		final List<BradetoMapView> seen = new ArrayList<BradetoMapView>();
		MapViewListener listener = new MapViewListener() {
			public void setMapView(BradetoMapView mapView)
			{
				seen.add(mapView);
			}
		};
		// The same listener is added twice, yet the expected list holds the view only once.
		manager.addMapViewListener(listener);
		manager.addMapViewListener(listener);
		// With no view yet redrawMap gives false; once init attaches a view it gives true.
		assertFalse(manager.redrawMap());

		BradetoMapView view = new BradetoMapView(RuntimeEnvironment.getApplication(), null);
		view.init(manager);
		assertTrue(manager.redrawMap());
		manager.close();
		assertEquals(Arrays.asList(view, null), seen);
		// A second close, and closing a manager that never had a view, must not throw.
		manager.close();
		new BradetoManager().close();
	}

	@Test
	public void theLanguageSetGoesWithTheMapDataRequests() throws Exception
	{
		final List<String> paths = new CopyOnWriteArrayList<String>();
		StubServer server = new IndoorMapServer() {
			@Override
			protected void handle(HttpExchange exchange) throws IOException
			{
				paths.add(exchange.getRequestURI().getPath());
				super.handle(exchange);
			}
		}.start(0);
		System.setProperty("snapp.indoor.url", server.url());
		try {
			IndoorMapHelper events = new IndoorMapHelper();
			BradetoManager manager = IndoorMapHelper.manager(events);
			manager.setLang("de");
			manager.getMapData().openCommunity(78);
			// A length of three means onCommunityChanged fired, not onCommunityError, and waiting
			// for it lets all requests finish before their paths are checked.
			assertEquals(3, events.next().length);
		} finally {
			server.stop();
		}
		// Expected order is session, community map, then level geometry; the last two carry
		// lang/de.
		assertEquals("/v4/resources/msession/json", paths.get(0));
		assertEquals("/v4/resources/communitymap/json/cid/78/lang/de", paths.get(1));
		assertEquals("/v4/resources/levelgeometry/json/cid/78/lid/101/lang/de/version/3", paths.get(2));
	}
}
