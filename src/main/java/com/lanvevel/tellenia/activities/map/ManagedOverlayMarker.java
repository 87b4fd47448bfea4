package com.lanvevel.tellenia.activities.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.gson.JsonObject;

import de.android1.overlaymanager.ManagedOverlayItem;

/**
 * A friend's check-in pin on the map's managed overlay: the marker with the profile photo, and the
 * check-in itself in info for the info box.
 */
public class ManagedOverlayMarker extends ManagedOverlayItem {
	public JsonObject info;

	/**
	 * picture is not used by the app's pins (always null).
	 */
	public ManagedOverlayMarker(GeoPoint point, String title, String snippet, Drawable marker, JsonObject info, Context context, String picture, Bitmap photo) {
		super(point, title, snippet);
		this.info = info;
		setMarker(MapOverlayMarker.pin(marker, photo));
	}
}
