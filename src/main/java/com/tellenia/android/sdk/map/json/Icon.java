/*
 * Point marker with type, name and description; toDraw starts true and the other fields stay null
 * until parsed.
 */
package com.tellenia.android.sdk.map.json;

import com.google.android.maps.GeoPoint;

public class Icon {
	public GeoPoint geoPoint;
	public String type;
	public String name;
	public String description;
	public boolean toDraw;

	public Icon() {
		toDraw = true;
	}	
}
