/*
 * Map item pairing a position with an id, an optional profile photo and a picture string.
 * getMarker returns a new drawable on each call. That drawable paints the shared marker and then
 * the photo in a box above the anchor point.
 */
package com.tellenia.android.sdk.adwhere;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class PhotoPinOverlayItem extends OverlayItem {
	private String id;
	private Bitmap profile_photo;
	private String picture;
	private Drawable marker;
	
	public PhotoPinOverlayItem(String id, GeoPoint point, String title, String snippet, 
							   Drawable marker, Bitmap profile_photo, String picture) {
		super(point, title, snippet);
		
		this.id = id;
		this.marker = marker;
		this.profile_photo = profile_photo;
		this.picture = picture;
		
		setMarker(marker);
	}
	
	public String getId() {
		return id;
	}
	
	public Bitmap getPhoto() {
		return profile_photo;
	}
	
	public String getPicture() {
		return picture;
	}
	
	@Override
	public Drawable getMarker(int stateBitset) {
		// A fresh drawable per call carries the requested state. Its bounds are copied from the
		// marker, so placement and tap areas match the plain pin.
		Drawable result = new InfoDrawable();
		setState(result, stateBitset);
		
		result.setBounds(marker.getBounds());
		
		return result;
	}
	
	private class InfoDrawable extends Drawable {
		 @Override
         public void draw(Canvas canvas) {
			 marker.draw(canvas);
			 
			 if (profile_photo != null) {
				 // Assumes the marker is a BitmapDrawable; its bitmap size decides the size of the
				 // photo box.
				 BitmapDrawable bd = (BitmapDrawable)marker;
	        	 Bitmap bitmap = bd.getBitmap();
	        	 int width = bitmap.getWidth();
	        	 int height = bitmap.getHeight();
	        
	        	 Paint p = new Paint();
	        	 p.setAntiAlias(true);
	        	 p.setStyle(Paint.Style.FILL);
	        	 p.setStrokeJoin(Paint.Join.ROUND);
	        	 p.setStrokeCap(Paint.Cap.ROUND);
	        	 p.setColor(0xffffffff);
					
	        	 Rect src = null;
	        	 // Coordinates are relative to the anchor at the origin. For a 40x60 marker: x
	        	 // from -15 to 15 and y from -54 to -18, giving a 30x36 box. A null src draws the
	        	 // whole photo scaled into it.
	        	 RectF dst = new RectF(0 - (width*3)/8, 
	        			 			   0 - (height*9/10), 
	        			 			   0 + (width*3)/8, 
	        			 			   0 - (height*3/10));
	        	 // A recycled bitmap cannot be drawn, so both the white backing rectangle and the
	        	 // photo are skipped then.
	        	 if (!profile_photo.isRecycled()) {
	        		 canvas.drawRect(dst, p);
	        		 canvas.drawBitmap(profile_photo, src, dst, p);
	        	 }
			 }
		 }
		 
		 /**
		  * Alpha and colour filter requests are ignored, and the drawable always reports itself as
		  * translucent.
		  */
		 @Override
         public void setAlpha(int alpha) { }
         @Override
         public void setColorFilter(ColorFilter cf) { }
         @Override
         public int getOpacity() {
                 return PixelFormat.TRANSLUCENT;
         }
    }
}
