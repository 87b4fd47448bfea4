/*
 * Collects placemarks: one is set as current, then addCurrentPlacemark appends it to the list.
 */
package com.tellenia.android.sdk.map.kml;

import java.util.ArrayList;

/**
 * The placemarks of one KML file, and the one being read.
 */
public class KmlMapDataSet
{
	private ArrayList<KmlMapPlacemark> placemarks = new ArrayList<KmlMapPlacemark>();
	private KmlMapPlacemark currentPlacemark;

	public ArrayList<KmlMapPlacemark> getPlacemarks()
	{
		return placemarks;
	}

	public KmlMapPlacemark getCurrentPlacemark()
	{
		return currentPlacemark;
	}

	public void setCurrentPlacemark(KmlMapPlacemark placemark)
	{
		currentPlacemark = placemark;
	}

	/**
	 * Appends the same object, not a copy, and keeps it as current; calling this before any
	 * placemark is set adds null.
	 */
	public void addCurrentPlacemark()
	{
		placemarks.add(currentPlacemark);
	}
}
