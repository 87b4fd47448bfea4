package com.bradeto.mapapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradeto.mapapi.render.BradetoMapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		manager.addMapViewListener(listener);
		manager.addMapViewListener(listener);
		assertFalse(manager.redrawMap());

		BradetoMapView view = new BradetoMapView(RuntimeEnvironment.getApplication(), null);
		view.init(manager);
		assertTrue(manager.redrawMap());
		manager.close();
		assertEquals(Arrays.asList(view, null), seen);
	}
}
