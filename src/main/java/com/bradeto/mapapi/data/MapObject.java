package com.bradeto.mapapi.data;

import java.util.List;

/**
 * What a hit check can find on a level: a geometry or a marker.
 */
public abstract class MapObject
{
	int id;
	String name;
	boolean clickable = true;

	public int getId() { return id; }

	public String getName() { return name; }

	/** None: no links are loaded (see MapLink). */
	public List<MapLink> getLinks() { return null; }

	public boolean isClickable() { return clickable; }

	/** The object's map x, y on the level, or null when it is not on that level. */
	public abstract float[] getMarkerXY(DrawingLevel level);
}
