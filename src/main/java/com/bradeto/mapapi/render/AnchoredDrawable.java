package com.bradeto.mapapi.render;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A marker's image. The map view draws it at its intrinsic size so that the anchor point, given
 * in pixels from its top left corner, lies on the marker's location.
 */
public abstract class AnchoredDrawable extends Drawable
{
	public abstract float getMarkerOffsetX();

	public abstract float getMarkerOffsetY();

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
