package com.bradeto.mapapi.data;

import org.json.JSONObject;

/**
 * A geometry added to one level by an annotation layer, such as a leg of a route. Read from the
 * same JSON as a level's geometry, plus an optional z-index "zi".
 */
public class GeometryOverlay extends Geometry implements Annotation
{
	private final int levelId;
	private final int zIndex;
	private String layerName;

	public GeometryOverlay(int levelId, JSONObject geomJSON) throws Exception
	{
		this.levelId = levelId;
		read(geomJSON);
		zIndex = geomJSON.optInt("zi", 0);
	}

	public int getLevelId() { return levelId; }

	public int getZIndex() { return zIndex; }

	public String getLayerName() { return layerName; }

	public void setLayerName(String layerName) { this.layerName = layerName; }
}
