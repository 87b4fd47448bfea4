package com.bradeto.mapapi.data;

/**
 * A place on the map: a map point, a latitude and longitude, or a geometry.
 */
public abstract class PointReference
{
	/** 0 when the place names no level. */
	int levelId = 0;

	public int getLevelId()
	{
		return levelId;
	}

	/**
	 * The place's map x, y when it lies on the given level, else null. A place that names no level
	 * lies on every level when anyLevel is set.
	 */
	abstract float[] locate(DrawingLevel level, boolean anyLevel);
}
