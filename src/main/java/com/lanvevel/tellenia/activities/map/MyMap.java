package com.lanvevel.tellenia.activities.map;

import android.content.Context;
import android.graphics.Canvas;

import com.google.android.maps.GeoPoint;
import com.tellenia.android.sdk.map.json.TelleniaMapView;

/**
 * The app's map view. The listener is told when a drawn frame shows the map moved or zoomed since
 * the last one.
 */
public class MyMap extends TelleniaMapView {
	public interface MyMapMovedListener {
		void mapDidMove();
	}

	public MyMapMovedListener listener = null;
	private GeoPoint lastCenter = null;
	private int lastZoom = -1;

	public MyMap(Context context, String apiKey) {
		super(context, apiKey);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		GeoPoint center = getMapCenter();
		int zoom = getZoomLevel();
		boolean moved = lastCenter != null && (zoom != lastZoom || center.getLatitudeE6() != lastCenter.getLatitudeE6() || center.getLongitudeE6() != lastCenter.getLongitudeE6());
		lastCenter = center;
		lastZoom = zoom;
		if (moved && listener != null) {
			listener.mapDidMove();
		}
	}
}
