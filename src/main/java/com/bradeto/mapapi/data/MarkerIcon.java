/*
 * Wraps any Drawable as an AnchoredDrawable: the size comes from the wrapped drawable, the anchor
 * is fixed when built, and each draw passes this drawable's bounds on to the wrapped one.
 */
package com.bradeto.mapapi.data;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.bradeto.mapapi.render.AnchoredDrawable;

/**
 * A drawable as a marker image, anchored at (anchorX, anchorY) pixels from its top left corner.
 */
public class MarkerIcon extends AnchoredDrawable
{
	private final Drawable drawable;
	private final float anchorX;
	private final float anchorY;

	public MarkerIcon(Drawable drawable, int anchorX, int anchorY)
	{
		this.drawable = drawable;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	@Override
	public float getMarkerOffsetX() { return anchorX; }

	@Override
	public float getMarkerOffsetY() { return anchorY; }

	@Override
	public int getIntrinsicWidth() { return drawable.getIntrinsicWidth(); }

	@Override
	public int getIntrinsicHeight() { return drawable.getIntrinsicHeight(); }

	@Override
	public void draw(Canvas canvas)
	{
		// Bounds are set on the wrapper when the marker is laid out, so they are copied to the
		// wrapped drawable on every draw.
		drawable.setBounds(getBounds());
		drawable.draw(canvas);
	}
}
