// Stand-in for the OverlayManager library's de.android1.overlaymanager.ManagedOverlayItem: an item of a ManagedOverlay.
package de.android1.overlaymanager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class ManagedOverlayItem extends OverlayItem {
	public ManagedOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
