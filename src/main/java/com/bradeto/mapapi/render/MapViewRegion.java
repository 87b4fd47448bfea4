package com.bradeto.mapapi.render;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.CommunityChangedListener;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.Geometry;
import com.bradeto.mapapi.standard.SelectionManager;

/**
 * Which part of the level the map view shows: a centre in map units, a scale in pixels per map
 * unit and a rotation. A new drawing is fitted into the view; the selection manager connected to
 * the map draws its popup over the view.
 */
public class MapViewRegion implements CommunityChangedListener
{
	private final BradetoManager manager;
	private float centerX;
	private float centerY;
	private float scale = 1;
	private float angleDegrees = 0;
	private boolean fit = true;
	private SelectionManager selectionManager;

	public MapViewRegion(BradetoManager manager)
	{
		this.manager = manager;
	}

	public void setAngleDegrees(float angleDegrees)
	{
		synchronized (this)
		{
			this.angleDegrees = angleDegrees;
		}
		manager.redrawMap();
	}

	public synchronized float getAngleDegrees() { return angleDegrees; }

	public synchronized float getScale() { return scale; }

	public synchronized void centerOn(float x, float y)
	{
		centerX = x;
		centerY = y;
		fit = false;
	}

	public synchronized SelectionManager getSelectionManager() { return selectionManager; }

	public synchronized void setSelectionManager(SelectionManager selectionManager) { this.selectionManager = selectionManager; }

	/** The matrix from the level's map units to a view of width x height pixels. */
	public synchronized Matrix getMapToScreen(DrawingLevel level, int width, int height)
	{
		if (fit && width > 0 && height > 0)
		{
			RectF bounds = null;
			for (Geometry geom : level.getGeometries())
			{
				if (geom.getBounds() == null)
					continue;
				if (bounds == null)
					bounds = new RectF(geom.getBounds());
				else
					bounds.union(geom.getBounds());
			}
			if (bounds != null && bounds.width() > 0 && bounds.height() > 0)
			{
				centerX = bounds.centerX();
				centerY = bounds.centerY();
				scale = 0.9f * Math.min(width / bounds.width(), height / bounds.height());
				fit = false;
			}
		}
		Matrix matrix = new Matrix();
		matrix.postTranslate(-centerX, -centerY);
		matrix.postRotate(angleDegrees);
		matrix.postScale(scale, scale);
		matrix.postTranslate(width / 2f, height / 2f);
		return matrix;
	}

	public synchronized void onCommunityChanged(Community community, Drawing drawing, DrawingLevel level, int flags)
	{
		if ((flags & 0x1) != 0)
			fit = true;
	}

	public void onCommunityError(int errorCode, int cid, int levelId, int drawingId, int mapVersion)
	{
	}
}
