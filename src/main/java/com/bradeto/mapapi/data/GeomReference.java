package com.bradeto.mapapi.data;

/**
 * A geometry as a place: its centre, on the level that holds it (or on the level set here).
 */
public abstract class GeomReference extends PointReference
{
	public void setLevelId(int levelId)
	{
		this.levelId = levelId;
	}

	@Override
	float[] locate(DrawingLevel level, boolean anyLevel)
	{
		if (levelId != 0 && levelId != level.getLevelId())
		{
			return null;
		}
		Geometry geom = level.getGeometryByGeomRef(this);
		return geom != null ? geom.getMarkerXY(level) : null;
	}
}
