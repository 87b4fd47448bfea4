// Stand-in for the Google Maps add-on (v1) class com.google.android.maps.ItemizedOverlay: an overlay of markers,
// drawn at their points, with focus and a tap hit test on the markers' bounds.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private ArrayList<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Bounds that put the drawable's bottom centre on the point. */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items from size() and createItem(). */
	protected final void populate() {
		ArrayList<Item> list = new ArrayList<Item>();
		int n = size();
		for (int i = 0; i < n; i++)
			list.add(createItem(i));
		items = list;
		if (lastFocusedIndex >= n)
			lastFocusedIndex = -1;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	public void setFocus(Item item) {
		lastFocusedIndex = items.indexOf(item);
	}

	private Drawable markerOf(int i) {
		Drawable marker = items.get(i).getMarker(i == lastFocusedIndex ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0);
		return marker != null ? marker : defaultMarker;
	}

	/** Draws the markers in item order; the stand-in draws no shadows. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		Point p = new Point();
		ArrayList<Item> list = items;
		for (int i = 0; i < list.size(); i++) {
			projection.toPixels(list.get(i).getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(i).draw(canvas);
			canvas.restore();
		}
	}

	/** Hands a tap on a marker (the topmost, i.e. last drawn, whose bounds hold it) to onTap(int). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point at = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			projection.toPixels(items.get(i).getPoint(), at);
			if (markerOf(i).getBounds().contains(tap.x - at.x, tap.y - at.y))
				return onTap(i);
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
