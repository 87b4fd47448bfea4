package com.lanvevel.tellenia.activities.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.google.gson.JsonObject;

/**
 * A pin of a MapOverlay: the marker, with the photo drawn into its upper part when one is given.
 */
public class MapOverlayMarker extends OverlayItem {
	/**
	 * info and picture are not used by the app's pins (always null).
	 */
	public MapOverlayMarker(GeoPoint point, String title, String snippet, Drawable marker, JsonObject info, Context context, String picture, Bitmap photo) {
		super(point, title, snippet);
		setMarker(pin(marker, photo));
	}

	/**
	 * The marker itself without a photo; else a drawable with the marker's bounds drawing the marker
	 * and the photo in a white box over its upper part (pin tip at 0,0).
	 */
	static Drawable pin(final Drawable marker, final Bitmap photo) {
		if (photo == null) {
			return marker;
		}
		Drawable pin = new Drawable() {
			@Override
			public void draw(Canvas canvas) {
				marker.draw(canvas);
				int width = marker.getIntrinsicWidth();
				int height = marker.getIntrinsicHeight();
				RectF dst = new RectF(-(width * 3) / 8, -(height * 9) / 10, (width * 3) / 8, -(height * 3) / 10);
				Paint p = new Paint();
				p.setAntiAlias(true);
				p.setColor(0xffffffff);
				if (!photo.isRecycled()) {
					canvas.drawRect(dst, p);
					canvas.drawBitmap(photo, null, dst, p);
				}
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
		};
		pin.setBounds(marker.getBounds());
		return pin;
	}
}
