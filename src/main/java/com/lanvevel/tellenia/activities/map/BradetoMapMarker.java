package com.lanvevel.tellenia.activities.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.bradeto.mapapi.render.AnchoredDrawable;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.lib.DrawableManager;

/**
 * A friend's pin on the indoor map: the pin background with the profile photo in its upper part,
 * anchored at the pin's tip. The default photo shows until the profile photo has loaded, and stays
 * when there is none or it fails to load.
 */
public class BradetoMapMarker extends AnchoredDrawable {
	private final Drawable background;
	private Bitmap photo;

	public BradetoMapMarker(Context context, String profilePhotoUrl) {
		background = context.getResources().getDrawable(R.drawable.pin_background);
		background.setBounds(-background.getIntrinsicWidth() / 2, -background.getIntrinsicHeight(), background.getIntrinsicWidth() - background.getIntrinsicWidth() / 2, 0);
		photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_tellenia_profilephoto);
		if (profilePhotoUrl != null) {
			BaseActivity.drawableManager().fetchDrawableOnThread(profilePhotoUrl, null, new DrawableManager.DrawableLoadedListener() {
				@Override
				public void drawableDidLoad(Bitmap drawable) {
					photo = drawable;
					BradetoMapHolder.getBradetoManager().redrawMap();
				}

				@Override
				public void drawableLoadFailed() {
				}
			});
		}
	}

	@Override
	public float getMarkerOffsetX() {
		return background.getIntrinsicWidth() / 2f;
	}

	@Override
	public float getMarkerOffsetY() {
		return background.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return background.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return background.getIntrinsicHeight();
	}

	/** Drawn within the bounds the map view gives: the tip is their bottom centre. */
	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.translate(getBounds().centerX(), getBounds().bottom);
		MapOverlayMarker.pin(background, photo).draw(canvas);
		canvas.restore();
	}
}
