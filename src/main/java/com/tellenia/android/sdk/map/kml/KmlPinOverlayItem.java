/*
 * OverlayItem that carries an integer id and shows it on the map. Each getMarker call builds a new
 * InfoDrawable that draws the shared marker and then writes the id as centered text above it. The
 * marker must be a BitmapDrawable, since its bitmap height places the text.
 */
package com.tellenia.android.sdk.map.kml;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class KmlPinOverlayItem extends OverlayItem {
    private Drawable marker;
    private Paint paint;
    private int id = 0;
    private String name = "";
    private String num = "";

    public KmlPinOverlayItem(int id, GeoPoint point, String name, String num,
            Drawable drawable) {
        super(point, name, num);
        this.id = id;
        marker = drawable;
        this.name = name;
        this.num = num;
        setMarker(marker);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFF6F3A);
        paint.setTextSize(17f);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getId() {
        return id;
    }

    @Override
    public Drawable getMarker(final int stateBitset) {
        Drawable _drawable = new InfoDrawable();
        // Copying the marker's bounds places the new drawable exactly where the marker itself
        // would be drawn.
        setState(_drawable, stateBitset);
        _drawable.setBounds(marker.getBounds());
        return _drawable;
    }

    // Draws the pin marker with the item id written above it
    private class InfoDrawable extends Drawable {
        @Override
        public void draw(Canvas c) {
            marker.draw(c);
            Bitmap b = ((BitmapDrawable) marker).getBitmap();
            int bheight = b.getHeight();

            // The baseline sits bheight*10/21 above the origin in integer math, so a 42-pixel
            // bitmap puts it 20 pixels up, about half the image height.
            c.drawText(String.valueOf(id), 0, 0 - bheight * 10 / 21, paint);

        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
