package com.bradeto.mapapi.render;

import com.bradeto.mapapi.data.MapObjectInfo;

public interface MapClickedListener
{
	/** A tap at view x, y; info is the marker or clickable geometry there, or null. */
	void onMapClicked(float x, float y, MapObjectInfo info);
}
