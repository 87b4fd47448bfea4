// Stand-in for the OverlayManager library's de.android1.overlaymanager.lazyload.LazyLoadCallback: gives a managed
// overlay its items for the visible area.
package de.android1.overlaymanager.lazyload;

import com.google.android.maps.GeoPoint;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayItem;

import java.util.List;

public interface LazyLoadCallback {
	List<? extends ManagedOverlayItem> lazyload(GeoPoint topLeft, GeoPoint bottomRight, ManagedOverlay overlay) throws LazyLoadException;
}
