package com.tellenia.android.sdk.map.kml;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

/**
 * One KML placemark: its texts and its coordinates as points, with the centre and the north-west and
 * south-east corners of their bounding box. Nothing reads its SimpleData name, so it is not kept.
 */
public class KmlMapPlacemark
{
	public String title = "";			// <name>
	public String snippet = "";			// <description>
	public String description = "";		// <SimpleData name="descriptio">
	public ArrayList<GeoPoint> gpCoords = new ArrayList<GeoPoint>();
	public GeoPoint gpCentre;
	public GeoPoint gpNW;
	public GeoPoint gpSE;

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setSnippet(String snippet)
	{
		this.snippet = snippet;
	}

	public void setName(String name)
	{
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Reads a KML coordinates string, "lng,lat[,alt]" tuples separated by white space.
	 */
	public void setCoordinates(String coordinates)
	{
		gpCoords = new ArrayList<GeoPoint>();
		int maxLat = Integer.MIN_VALUE, minLat = Integer.MAX_VALUE;
		int maxLng = Integer.MIN_VALUE, minLng = Integer.MAX_VALUE;
		for (String tuple : coordinates.trim().split("\\s+"))
		{
			String[] parts = tuple.split(",");
			if (parts.length < 2)
			{
				continue;
			}
			int lat, lng;
			try
			{
				lat = (int) Math.round(Double.parseDouble(parts[1]) * 1E6);
				lng = (int) Math.round(Double.parseDouble(parts[0]) * 1E6);
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			gpCoords.add(new GeoPoint(lat, lng));
			maxLat = Math.max(maxLat, lat);
			minLat = Math.min(minLat, lat);
			maxLng = Math.max(maxLng, lng);
			minLng = Math.min(minLng, lng);
		}
		if (!gpCoords.isEmpty())
		{
			gpNW = new GeoPoint(maxLat, minLng);
			gpSE = new GeoPoint(minLat, maxLng);
			gpCentre = new GeoPoint((maxLat + minLat) / 2, (maxLng + minLng) / 2);
		}
	}
}
