package com.bradeto.mapapi.data;

import java.util.List;

/**
 * What a hit check can find on a level: a geometry or a marker.
 */
public abstract class MapObject
{
	int id;
	String name;
	List<MapLink> links;
	boolean clickable = true;

	public int getId() { return id; }

	public String getName() { return name; }

	public List<MapLink> getLinks() { return links; }

	public boolean isClickable() { return clickable; }

	/** The object's map x, y on the level, or null when it is not on that level. */
	public abstract float[] getMarkerXY(DrawingLevel level);
}
