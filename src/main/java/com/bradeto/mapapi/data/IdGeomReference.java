package com.bradeto.mapapi.data;

/**
 * A geometry named by its id.
 */
public class IdGeomReference extends GeomReference
{
	private final int geomId;

	public IdGeomReference(int geomId)
	{
		this.geomId = geomId;
	}

	public int getGeomId()
	{
		return geomId;
	}
}
