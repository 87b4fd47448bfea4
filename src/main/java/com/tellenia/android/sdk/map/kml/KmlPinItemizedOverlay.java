/*
 * Google Maps ItemizedOverlay that keeps its pins in a list, which gives the item indices, and in
 * a map keyed by pin id for lookups. Each change resets the focus index and calls populate() so
 * the overlay rebuilds from the list. Shadows are never drawn. A tap focuses the pin and then
 * calls a replaceable callback that does nothing by default.
 */
package com.tellenia.android.sdk.map.kml;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.HashMap;

public class KmlPinItemizedOverlay extends ItemizedOverlay<KmlPinOverlayItem> {
    /**
     * Adding an id twice replaces its map entry but keeps both items in the list, so both are
     * drawn.
     */
    public HashMap<Integer, KmlPinOverlayItem> hashMapIds = new HashMap<Integer, KmlPinOverlayItem>();
    public ArrayList<KmlPinOverlayItem> items = new ArrayList<KmlPinOverlayItem>();
    Drawable marker = null;

    public KmlPinItemizedOverlay(Drawable marker) {
        super(boundCenterBottom(marker));
        // boundCenterBottom puts the bottom center of the image on the pin's point; this bounded
        // marker is passed to every item.
        this.marker = boundCenterBottom(marker);
        populate();
    }

    public void addOverlayItem(int id, GeoPoint point, String title,
            String snippet) {
        KmlPinOverlayItem overlayItem = new KmlPinOverlayItem(id, point, title,
                snippet, marker);
        items.add(overlayItem);
        hashMapIds.put(id, overlayItem);
        setLastFocusedIndex(-1);
        populate();
    }

    public void clear() {
        items.clear();
        hashMapIds.clear();
        setLastFocusedIndex(-1);
        populate();
    }

    public boolean isItemAlreadyAdded(int id) {
        return hashMapIds.containsKey(id);
    }

    @Override
    protected KmlPinOverlayItem createItem(int i) {
        return (items.get(i));
    }

    @Override
    public int size() {
        return (items.size());
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) {
            super.draw(canvas, mapView, false);
        }
    }

    /**
     * The callback gets the list index, not the pin id; items.get(i).getId() gives the id.
     */
    @Override
    protected boolean onTap(int i) {
        setFocus(items.get(i));
        otc.doOnTap(i);
        return super.onTap(i);
    }

    private OnTapCallback otc = new OnTapCallback() {
        @Override
        public void doOnTap(int i) {
            // nothing to do by default
        }
    };

    public interface OnTapCallback {
        void doOnTap(int i);
    }

    public void setOnTapCallback(OnTapCallback otc) {
        if (otc != null) {
            this.otc = otc;
        }
    }
}
