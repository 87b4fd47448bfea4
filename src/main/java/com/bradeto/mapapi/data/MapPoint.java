package com.bradeto.mapapi.data;

/**
 * A point in a drawing's map coordinates on one level.
 */
public class MapPoint extends PointReference
{
	private final float[] xy;

	public MapPoint(float x, float y, int levelId)
	{
		this.xy = new float[] { x, y };
		this.levelId = levelId;
	}

	public float[] getXY()
	{
		return xy;
	}

	@Override
	float[] locate(DrawingLevel level, boolean anyLevel)
	{
		return (levelId == level.getLevelId() || (levelId == 0 && anyLevel)) ? xy : null;
	}
}
