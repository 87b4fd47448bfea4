// Stand-in for the Google Maps add-on (v1) class com.google.android.maps.OverlayItem: one marker of an ItemizedOverlay.
// It keeps the very String objects it is given.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	public static final int ITEM_STATE_FOCUSED_MASK = 4;

	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** The item's own marker in the given state, or null to use the overlay's default marker. */
	public Drawable getMarker(int stateBitset) {
		if (marker != null)
			setState(marker, stateBitset);
		return marker;
	}

	public static void setState(Drawable drawable, int stateBitset) {
		if ((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0)
			drawable.setState(new int[] {android.R.attr.state_focused});
		else
			drawable.setState(new int[0]);
	}
}
