/*
 * Map overlay keeping photo-pin items in a public list, plus a map of ids for quick lookups. Each
 * change to the list is followed by populate(), so the base ItemizedOverlay rebuilds its items
 * through size() and createItem. Taps go to a replaceable callback before default handling, and
 * shadows are never drawn.
 */
package com.tellenia.android.sdk.adwhere;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoPinItemizedOverlay extends ItemizedOverlay<PhotoPinOverlayItem> {
	/**
	 * Only the keys matter; every value stored is 1.
	 */
	private HashMap<String, Integer> hashMapIds = new HashMap<String, Integer>();	// complexity: O(1) (using HashMap)
																					//instead of O(n) (using ArrayList)
	public 	ArrayList<PhotoPinOverlayItem> items = new ArrayList<PhotoPinOverlayItem>();
	Drawable marker = null;
	/**
	 * A no-op default means onTap never needs a null check. setOnTapCallback ignores null, so otc
	 * is never null.
	 */
	private OnTapCallback otc = new OnTapCallback() {public void doOnTap(int id) {}};

	 //Constructor de la clase PhotoPinItemizedOverlay
	public PhotoPinItemizedOverlay(Drawable marker) {
		super(boundCenterBottom(marker));
		
		this.marker = boundCenterBottom(marker);
			
		populate();
	}
	
	/**
	 * A repeated id is not rejected here; isItemAlreadyAdded lets callers check first.
	 */
	public void addOverlayItem(String id, GeoPoint point, String title, String snippet, Bitmap profile_photo, String picture){
		items.add(new PhotoPinOverlayItem(id, point, title, snippet, marker, profile_photo, picture));
		
		hashMapIds.put(id, 1);
		// Resets the focused index before repopulating, so it cannot point into the previous item
		// set.
		setLastFocusedIndex(-1);
		populate();	
	}
	
	public void clear() {
		items.clear();
		hashMapIds.clear();
		setLastFocusedIndex(-1);
		populate();
	}
	
	public boolean isItemAlreadyAdded(String id) {
		return hashMapIds.containsKey(id);
	}
	
	@Override
	protected PhotoPinOverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow)
			super.draw(canvas, mapView, false);
	}
	
	@Override
	protected boolean onTap(int index) {
		// The callback gets the item's position in items, not its string id.
		otc.doOnTap(index);
		
		return super.onTap(index);
	}
	
	public void setOnTapCallback(OnTapCallback otc) {
		if (otc != null)
			this.otc = otc;
	}
	
	public interface OnTapCallback {
		public void doOnTap(int id);
	}
}
