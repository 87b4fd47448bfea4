/*
 * Outline of one corridor as a list of points, with a flag for whether to draw it.
 */
package com.tellenia.android.sdk.map.json;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class Corridor {
	public ArrayList<GeoPoint> boundary;		
	public boolean toDraw;

	public Corridor() {
		boundary = new ArrayList<GeoPoint>();
		toDraw = true;
	}
}
