// Stand-in for the OverlayManager library's de.android1.overlaymanager.ManagedOverlay: an ItemizedOverlay whose items
// come from its LazyLoadCallback for the map's visible corners (top-left, bottom-right). A load runs on the main
// thread after invokeLazyLoad's delay, and again when a draw finds the visible area moved.
package de.android1.overlaymanager;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import de.android1.overlaymanager.lazyload.LazyLoadCallback;
import de.android1.overlaymanager.lazyload.LazyLoadException;

import java.util.ArrayList;
import java.util.List;

public class ManagedOverlay extends ItemizedOverlay<ManagedOverlayItem> {
	private static final long MOVED_DELAY = 500;

	private final OverlayManager manager;
	private final String name;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LazyLoadCallback lazyLoadCallback;
	private List<? extends ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
	private int populated = 0;
	private GeoPoint loadedTopLeft;
	private GeoPoint loadedBottomRight;

	private final Runnable lazyLoad = new Runnable() {
		public void run() {
			MapView mapView = manager.mapView;
			GeoPoint topLeft = mapView.getProjection().fromPixels(0, 0);
			GeoPoint bottomRight = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
			loadedTopLeft = topLeft;
			loadedBottomRight = bottomRight;
			if (lazyLoadCallback == null)
				return;
			try {
				List<? extends ManagedOverlayItem> loaded = lazyLoadCallback.lazyload(topLeft, bottomRight, ManagedOverlay.this);
				items = loaded != null ? loaded : new ArrayList<ManagedOverlayItem>();
			} catch (LazyLoadException e) {
				Log.w("ManagedOverlay", "lazy load of " + name + " failed", e);
				return;
			}
			refresh();
			mapView.invalidate();
		}
	};

	public ManagedOverlay(OverlayManager manager, String name, Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		this.manager = manager;
		this.name = name;
		populate();
	}

	public void setLazyLoadCallback(LazyLoadCallback lazyLoadCallback) {
		this.lazyLoadCallback = lazyLoadCallback;
	}

	/** Loads the items for the visible corners after delay milliseconds (a later call replaces a pending one). */
	public void invokeLazyLoad(long delay) {
		handler.removeCallbacks(lazyLoad);
		handler.postDelayed(lazyLoad, delay);
	}

	private void refresh() {
		setLastFocusedIndex(-1);
		populated = items.size();
		populate();
	}

	@Override
	protected ManagedOverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return populated;
	}

	/** Takes in items the callback's list gained after it returned, and reloads when the visible area moved. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (items.size() != populated)
			refresh();
		if (!shadow && lazyLoadCallback != null) {
			GeoPoint topLeft = mapView.getProjection().fromPixels(0, 0);
			GeoPoint bottomRight = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
			if (loadedTopLeft == null || !same(topLeft, loadedTopLeft) || !same(bottomRight, loadedBottomRight))
				invokeLazyLoad(MOVED_DELAY);
		}
		super.draw(canvas, mapView, shadow);
	}

	private static boolean same(GeoPoint a, GeoPoint b) {
		return a.getLatitudeE6() == b.getLatitudeE6() && a.getLongitudeE6() == b.getLongitudeE6();
	}
}
