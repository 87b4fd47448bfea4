package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.AnnotationLayer;

/**
 * Receives a layer the map server computed, such as a route, or the error.
 */
public interface AnnotationResponseDataListener
{
	/** refData is what the caller handed to the request. */
	void layerLoaded(int cid, String lang, int mapVersion, AnnotationLayer layer, Object refData);

	/** error is a BradetoErrors code. */
	void onLayerError(int cid, int error);
}
