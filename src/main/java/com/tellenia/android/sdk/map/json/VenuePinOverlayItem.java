/*
 * Draws each venue pin with its name above it. getMarker returns a new InfoDrawable on every call,
 * with the requested state and the shared marker's bounds. That drawable paints the marker, then
 * the name in the orange, slanted, centred paint. The marker must be a BitmapDrawable, because the
 * text height offset comes from its bitmap.
 */
package com.tellenia.android.sdk.map.json;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class VenuePinOverlayItem extends OverlayItem
{
	private Paint paint;
    private Drawable marker;
    
    private int id = 0;
    
    private String name = "";

	public VenuePinOverlayItem(int theId, GeoPoint point, String name, String snippet, Drawable marker)
	{
		super(point, name, snippet);
		
		id = theId;
		
		this.marker = marker;
		this.name = name;
		
		setMarker(marker);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xffff8a00);
        paint.setTextSize(15f);
        paint.setTextAlign(Paint.Align.CENTER);
        // A negative skew slants the text to the right, like italics.
        paint.setTextSkewX(-0.25f);
	}
	
	public int getId ()
	{
		return id;
	}

	@Override
	public Drawable getMarker(int stateBitset)
	{
		Drawable result = new InfoDrawable();
		setState(result, stateBitset);
		// Copying the marker's bounds places this drawable exactly where the plain pin would be.
		result.setBounds(marker.getBounds());
		return result;
	}


	// draws the pin marker with the venue name above it
	private class InfoDrawable extends Drawable
	{

	    @Override
	    public void draw (Canvas canvas)
	    {
	        marker.draw(canvas);

	        Bitmap image = ((BitmapDrawable) marker).getBitmap();
	        image.getWidth();
	        int height = image.getHeight();

	    	// With a 40 px bitmap the baseline is at y = -45, 5 px above a bottom-centred pin, and
	    	// centre alignment at x = 0 centres the name over it.
	    	canvas.drawText(name, 0, 0-height-5, paint);
	    }

		@Override
		public int getOpacity()
		{
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) { }

		@Override
		public void setColorFilter(ColorFilter cf) { }
	}
}
