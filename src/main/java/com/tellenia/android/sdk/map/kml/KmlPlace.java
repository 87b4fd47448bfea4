/*
 * Plain holder for one place: the constructor stores each argument unchanged in its public field,
 * with the position as a GeoPoint and a photo bitmap; nothing is checked, so nulls stay null.
 */
package com.tellenia.android.sdk.map.kml;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;

public class KmlPlace {
    public String id;
    public String name;
    public String type;
    public GeoPoint geoPoint;
    public String address;
    public Bitmap photo;
    public String ad;

    public KmlPlace(String id, String name, String type, GeoPoint point,
            String address, Bitmap photo,String ad) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.geoPoint = point;
        this.address = address;
        this.photo = photo;
        this.ad = ad;
    }
}
