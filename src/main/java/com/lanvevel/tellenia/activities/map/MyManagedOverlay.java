package com.lanvevel.tellenia.activities.map;

import android.graphics.drawable.Drawable;

import com.lanvevel.tellenia.activities.MapActivity;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.OverlayManager;

/**
 * The friends' check-in overlay: a tapped pin opens its info box on the map screen.
 */
public class MyManagedOverlay extends ManagedOverlay {
	private MapActivity activity;

	public MyManagedOverlay(OverlayManager manager, String name, Drawable defaultMarker, MapActivity activity) {
		super(manager, name, defaultMarker);
		this.activity = activity;
	}

	@Override
	protected boolean onTap(int index) {
		activity.showInfo(getItem(index));
		return true;
	}
}
