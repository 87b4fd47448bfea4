package com.bradeto.mapapi;

import com.bradeto.mapapi.render.BradetoMapView;

/**
 * Told by BradetoManager when the map view is set or cleared (null).
 */
public interface MapViewListener
{
	void setMapView(BradetoMapView mapView);
}
