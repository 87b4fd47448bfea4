package com.bradeto.mapapi.data;

import android.graphics.Canvas;

/**
 * A label drawn in map coordinates over a geometry.
 */
interface LabelInfo {
    void renderLabel(Canvas canvas, float zoomScale, float biasAngleDeg);
}
