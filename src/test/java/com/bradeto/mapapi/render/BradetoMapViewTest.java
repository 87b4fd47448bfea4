/*
 * Checks how a 400 × 400 indoor map view reports taps: a marker gives its detail object, bare
 * floor gives null, a room gives its info, and a press on the selected room's popup button goes to
 * the popup listener instead of the map listener. The view is measured, laid out and given the
 * manager, a selection manager with the standard popup is wired to the same manager, community 78
 * is opened and its event taken with next(), and only then is a layer with one marker added and
 * shown.
 */
package com.bradeto.mapapi.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.IndoorMapHelper;
import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MapPoint;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.standard.SelectionManager;
import com.bradeto.mapapi.standard.StandardPopup;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BradetoMapViewTest
{
	/**
	 * A class rule, so the helper's server resource is set up once before the class's test and
	 * torn down once after it.
	 */
	@ClassRule
	public static final ExternalResource server = IndoorMapHelper.server();

	@Test
	public void tapsFindMarkerThenNothingThenRoomWhosePopupRightButtonIsPressed() throws Exception
	{
		IndoorMapHelper events = new IndoorMapHelper();
		BradetoManager manager = IndoorMapHelper.manager(events);
		Context context = RuntimeEnvironment.getApplication();
		BradetoMapView view = new BradetoMapView(context, null);
		// Exactly 400 px each way, the size that the pixel coordinates of the taps below are
		// worked out for.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 400);
		view.init(manager);
		SelectionManager selection = new SelectionManager();
		selection.connect(manager);
		selection.initStandardPopup(context.getResources());
		final List<MapObjectInfo> clicked = new ArrayList<MapObjectInfo>();
		final List<MapObjectInfo> rightPressed = new ArrayList<MapObjectInfo>();
		view.setMapClickedListener(new MapClickedListener() {
			public void onMapClicked(float x, float y, MapObjectInfo info)
			{
				clicked.add(info);
			}
		});
		selection.setPopupListener(new StandardPopup.PopupListener() {
			public void onLeftPressed(MapObjectInfo info)
			{
			}

			public void onRightPressed(MapObjectInfo info)
			{
				rightPressed.add(info);
			}
		});
		// next() is called straight after opening, before the layer is added and any tap is made.
		manager.getMapData().openCommunity(78);
		events.next();
		AnnotationLayer layer = new AnnotationLayer("friends", "Friends");
		MarkerOverlay marker = new MarkerOverlay();
		marker.setImageNamed("Friend");
		marker.setDetail(6, "friend");
		marker.setLocation(new MapPoint(8, 7, 101));
		layer.addAnnotation(marker);
		manager.getMapData().addLayer(layer);
		layer.show();

		// the ground floor, 40 x 30 units, fits the view at 9 px a unit with its centre (20, 15) at (200, 200)
		IndoorMapHelper.tap(view, 92, 128); // the marker at (8, 7), over the Box Office
		// Each axis maps as 200 + 9 × (unit − centre unit), e.g. (20, 22) gives x 200 and y 200 +
		// 9 × 7 = 263; for this tap the listener gets null, as the second assertion checks.
		IndoorMapHelper.tap(view, 200, 263); // (20, 22): floor between the rooms
		IndoorMapHelper.tap(view, 263, 146); // (27, 9): the Bar
		assertEquals(3, clicked.size());
		assertEquals("friend", clicked.get(0).getDetailObject());
		assertNull(clicked.get(1));
		assertEquals("Bar", clicked.get(2).getName());

		// the Bar's popup stands on (263, 146); its right button is the right 32 px square, 8 px in
		view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		Paint text = new Paint();
		text.setTextSize(18);
		int width = 96 + (int) text.measureText("Bar");
		// The popup is width px wide and centred on x 263, so its right edge is 263 − width/2 +
		// width and the button's centre is 24 px left of that (8 px in plus half of 32); a 30 px
		// title gives width 126 and 263 − 63 + 126 − 24 = 302, and y 110 is 36 px above the Bar's
		// 146.
		IndoorMapHelper.tap(view, 263 - width / 2 + width - 24, 110);
		// Still three clicks: the popup press does not reach the map click listener.
		assertEquals(3, clicked.size());
		assertEquals(1, rightPressed.size());
		assertEquals("Bar", rightPressed.get(0).getName());
	}
}
