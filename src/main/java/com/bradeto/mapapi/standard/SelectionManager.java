package com.bradeto.mapapi.standard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MapObjectInfo;

/**
 * Selects the named, clickable object the user taps on the map and shows the standard popup over
 * it; the popup's buttons go to the popup listener.
 */
public class SelectionManager
{
	private BradetoManager manager;
	private StandardPopup popup;
	private StandardPopup.PopupListener popupListener;
	private MapObjectInfo selection;

	public void connect(BradetoManager manager)
	{
		this.manager = manager;
		manager.getViewRegion().setSelectionManager(this);
	}

	public void initStandardPopup(Resources resources)
	{
		popup = new StandardPopup(resources);
	}

	public void setPopupListener(StandardPopup.PopupListener popupListener)
	{
		this.popupListener = popupListener;
	}

	public void clearSelection()
	{
		select(null);
	}

	/** Selects the object when it is clickable and has a name; anything else clears the selection. */
	public void select(MapObjectInfo info)
	{
		selection = info != null && info.isClickable() && info.getName() != null && info.getName().length() > 0 ? info : null;
		if (manager != null)
			manager.redrawMap();
	}

	/** Whether a tap at view x, y fell on the popup; a button tap goes to the popup listener. */
	public boolean popupTapped(float x, float y)
	{
		MapObjectInfo info = selection;
		if (info == null || popup == null)
			return false;
		int hit = popup.hit(x, y);
		if (hit == StandardPopup.LEFT && popupListener != null)
			popupListener.onLeftPressed(info);
		else if (hit == StandardPopup.RIGHT && popupListener != null)
			popupListener.onRightPressed(info);
		return hit != StandardPopup.NONE;
	}

	/** Draws the popup over the selection when it is on the level shown. */
	public void drawPopup(Canvas canvas, DrawingLevel level, Matrix mapToScreen)
	{
		MapObjectInfo info = selection;
		if (info == null || popup == null || info.getLevelId() != level.getLevelId() || info.getXY() == null)
			return;
		float[] point = { info.getXY()[0], info.getXY()[1] };
		mapToScreen.mapPoints(point);
		popup.draw(canvas, point[0], point[1] - info.getMarkerOffsetY(), info.getName());
	}
}
