package com.bradeto.mapapi.data;

/**
 * A link from a geometry to a geometry on another level, such as the same stairs on the next
 * floor. Read from a geometry's "lk" entries [levelId, geometryId].
 */
public class MapLink
{
	public final int levelId;
	public final int geomId;

	MapLink(int levelId, int geomId)
	{
		this.levelId = levelId;
		this.geomId = geomId;
	}
}
