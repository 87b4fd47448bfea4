/*
 * Draws the location dot as a marker image centred on the user's place. When shown, it adds a
 * translucent error circle whose radius converts metres to screen pixels through the current
 * drawing's metres per map unit and the view's scale.
 */
package com.bradeto.mapapi.standard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.render.AnchoredDrawable;
import com.bradeto.mapapi.render.MapViewRegion;

/**
 * The user's location: a blue dot, and around it, when shown, a pale circle as wide as the
 * location's error at the map's current scale.
 */
public class LocationMarker extends AnchoredDrawable
{
	/**
	 * Dot diameter in pixels; the half-size offsets put the anchor at the dot's centre.
	 */
	private static final int SIZE = 16;

	private final MapViewRegion viewRegion;
	private final MapData mapData;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean showError = true;
	private float errorMeters = 0;

	public LocationMarker(MapViewRegion viewRegion, MapData mapData)
	{
		this.viewRegion = viewRegion;
		this.mapData = mapData;
	}

	public void showErrorRadius(boolean showError)
	{
		this.showError = showError;
	}

	public void setErrorRadiusMeters(float errorMeters)
	{
		this.errorMeters = errorMeters;
	}

	@Override
	public float getMarkerOffsetX() { return SIZE / 2f; }

	@Override
	public float getMarkerOffsetY() { return SIZE / 2f; }

	@Override
	public int getIntrinsicWidth() { return SIZE; }

	@Override
	public int getIntrinsicHeight() { return SIZE; }

	@Override
	public void draw(Canvas canvas)
	{
		Rect bounds = getBounds();
		Drawing drawing = mapData.getCurrentDrawing();
		// Skipped when there is no current drawing, since there is then no metres-per-unit to
		// convert with.
		if (showError && errorMeters > 0 && drawing != null)
		{
			paint.setColor(0x401565C0);
			// Example: a 10 m error at 0.5 m per unit and a scale of 3 px per unit gives a radius
			// of 10 / 0.5 * 3 = 60 px, well beyond the 16-pixel bounds.
			canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), errorMeters / drawing.getMetersPerUnit() * viewRegion.getScale(), paint);
		}
		// A white disc, then a blue disc 2 px smaller in radius, gives the dot a white ring; both
		// come after the error circle so they cover it.
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), SIZE / 2f, paint);
		paint.setColor(0xFF1565C0);
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), SIZE / 2f - 2, paint);
	}
}
