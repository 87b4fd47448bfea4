// Stand-in for the Google Maps add-on (v1) interface com.google.android.maps.Projection: map pixels to and from GeoPoints.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
