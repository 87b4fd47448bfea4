package com.bradeto.mapapi.data;

/**
 * A marker or geometry overlay of an AnnotationLayer. The layer's name marks it on the levels, so
 * a layer's annotations can be taken off together.
 */
public interface Annotation
{
	String getLayerName();

	void setLayerName(String layerName);

	int getZIndex();
}
