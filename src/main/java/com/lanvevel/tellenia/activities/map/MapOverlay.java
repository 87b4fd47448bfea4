package com.lanvevel.tellenia.activities.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.lanvevel.tellenia.activities.MapActivity;
import com.tellenia.android.snapp.edinburgh.R;

import java.util.ArrayList;

/**
 * An overlay of MapOverlayMarker pins. A tapped pin goes to MapActivity.showInfo, unless the
 * overlay is static (a pin that only shows a place) or its context is another screen.
 */
public class MapOverlay extends ItemizedOverlay<MapOverlayMarker> {
	private Context context;
	private boolean isStatic = false;
	private ArrayList<MapOverlayMarker> items = new ArrayList<MapOverlayMarker>();

	public MapOverlay(Context context, MapView map) {
		this(context, map, false);
	}

	public MapOverlay(Context context, MapView map, boolean isStatic) {
		super(boundCenterBottom(context.getResources().getDrawable(R.drawable.pin_background)));
		this.context = context;
		this.isStatic = isStatic;
		populate();
	}

	/** The drawable, bounded so that its bottom centre lies on the pin's point. */
	public Drawable getMarker(int resource) {
		return boundCenterBottom(context.getResources().getDrawable(resource));
	}

	public void addOverlayItem(MapOverlayMarker item) {
		items.add(item);
	}

	public void populateNow() {
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected MapOverlayMarker createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		if (isStatic || !(context instanceof MapActivity)) {
			return false;
		}
		((MapActivity) context).showInfo(getItem(index));
		return true;
	}
}
