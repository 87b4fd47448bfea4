// Stand-in for the OverlayManager library's de.android1.overlaymanager.OverlayManager: holds the managed overlays
// of one MapView and puts them on the map.
package de.android1.overlaymanager;

import android.content.Context;

import com.google.android.maps.MapView;

import java.util.ArrayList;

public class OverlayManager {
	final MapView mapView;
	private final ArrayList<ManagedOverlay> overlays = new ArrayList<ManagedOverlay>();

	public OverlayManager(Context context, MapView mapView) {
		this.mapView = mapView;
	}

	public void addOverlay(ManagedOverlay overlay) {
		overlays.add(overlay);
	}

	/** Adds the managed overlays, in the order they were added, to the map's overlays. */
	public void populate() {
		for (ManagedOverlay overlay : overlays) {
			if (!mapView.getOverlays().contains(overlay))
				mapView.getOverlays().add(overlay);
		}
		mapView.invalidate();
	}
}
