/*
 * Draws the current level, its markers and the selection popup, and turns short touches into taps.
 * Each frame, onDraw rebuilds the map-to-screen matrix from the view region and maps the view's
 * rectangle back into map units to limit the geometry drawn. It then draws markers in list order
 * and the popup last. A tap checks the popup first, then the markers from the last drawn back,
 * then geometry at the tap's map point. The result goes to the selection manager and the click
 * listener. Until init runs, the view paints only its background and taps find nothing.
 */
package com.bradeto.mapapi.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.standard.SelectionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain renderer of the current level: its geometry (DrawingLevel.renderLevel), then the
 * markers of the shown layers at their places, then the selection popup. A tap goes to the
 * popup, else to the topmost marker or clickable geometry under it, and then to the
 * MapClickedListener.
 */
public class BradetoMapView extends View
{
	private static final int BACKGROUND = 0xFFDDDDDD;
	/**
	 * Pixel distance between finger down and finger up below which a touch counts as a tap; a move
	 * of 20 pixels or more is ignored.
	 */
	private static final float TAP_SLOP = 20;

	private BradetoManager manager;
	private MapClickedListener mapClickedListener;
	/**
	 * Where the current touch went down, compared on ACTION_UP to tell a tap from a drag.
	 */
	private float downX;
	private float downY;

	public BradetoMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void init(BradetoManager manager)
	{
		this.manager = manager;
		// setMapView tells the tile manager, which must exist by then
		manager.getTileManager();
		manager.setMapView(this);
	}

	public void setMapClickedListener(MapClickedListener listener)
	{
		this.mapClickedListener = listener;
	}

	/**
	 * postInvalidate lets a thread other than the UI thread ask for the redraw; the redraw itself
	 * happens later on the UI thread.
	 */
	public void redrawMap()
	{
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(BACKGROUND);
		DrawingLevel level = currentLevel();
		if (level == null)
			return;
		MapViewRegion region = manager.getViewRegion();
		// Rebuilt every frame; on the first frame after a new drawing, this call also fits the
		// level's bounds into the view.
		Matrix matrix = region.getMapToScreen(level, getWidth(), getHeight());
		// Inverting the matrix turns the view rectangle into the map-unit area it shows; with a
		// rotation, mapRect returns the box around the rotated area, so renderLevel may get a
		// little more than is visible.
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		RectF visible = new RectF(0, 0, getWidth(), getHeight());
		inverse.mapRect(visible);

		// Geometry is drawn in map units under the matrix; restoring before the markers keeps them
		// in screen pixels at their intrinsic size, unscaled and unrotated.
		canvas.save();
		canvas.concat(matrix);
		// Holding the level's lock keeps code that locks the same level from changing it during
		// the draw.
		synchronized (level)
		{
			level.renderLevel(canvas, visible, region.getScale(), region.getAngleDegrees(), manager.getMapThemeManager().getMapTheme());
		}
		canvas.restore();

		// Drawn in list order, so a later marker covers an earlier one; hitCheck walks the list
		// backwards to match.
		for (MarkerOverlay marker : markers(level))
		{
			Rect rect = markerRect(marker, level, matrix);
			if (rect != null)
			{
				marker.getDrawable().setBounds(rect);
				marker.getDrawable().draw(canvas);
			}
		}

		SelectionManager selectionManager = region.getSelectionManager();
		if (selectionManager != null)
			selectionManager.drawPopup(canvas, level, matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			downX = event.getX();
			downY = event.getY();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP && Math.hypot(event.getX() - downX, event.getY() - downY) < TAP_SLOP)
		{
			// Example: down at (100,100) and up at (112,116) gives a hypot of 20, not below
			// TAP_SLOP, so there is no tap; up at (110,110) gives about 14.1 and taps.
			tap(event.getX(), event.getY());
		}
		// Returning true for every event keeps the rest of the gesture coming to this view after
		// ACTION_DOWN.
		return true;
	}

	private void tap(float x, float y)
	{
		DrawingLevel level = currentLevel();
		SelectionManager selectionManager = manager != null ? manager.getViewRegion().getSelectionManager() : null;
		// A tap on the popup, even on its body between the buttons, is consumed: neither the
		// selection nor the click listener sees it.
		if (selectionManager != null && selectionManager.popupTapped(x, y))
			return;
		MapObjectInfo info = level != null ? hitCheck(level, x, y) : null;
		// A null info, when nothing was hit, clears the selection through select.
		if (selectionManager != null)
			selectionManager.select(info);
		if (mapClickedListener != null)
			mapClickedListener.onMapClicked(x, y, info);
	}

	private MapObjectInfo hitCheck(DrawingLevel level, float x, float y)
	{
		// Built from the same view size as in onDraw, so hit rectangles match what was last drawn
		// as long as the region has not changed since.
		Matrix matrix = manager.getViewRegion().getMapToScreen(level, getWidth(), getHeight());
		List<MarkerOverlay> markers = markers(level);
		// Walks backwards so the topmost marker, drawn last, wins where markers overlap.
		for (int i = markers.size() - 1; i >= 0; i--)
		{
			Rect rect = markerRect(markers.get(i), level, matrix);
			// The casts truncate toward zero; Rect.contains counts the left and top edges but not
			// the right and bottom ones.
			if (rect != null && rect.contains((int) x, (int) y))
			{
				MapObjectInfo info = new MapObjectInfo();
				info.loadMarkerOverlay(markers.get(i), level, false);
				return info;
			}
		}
		// Geometry is tested in map units, so the tap point goes through the inverse matrix;
		// markers above were tested in screen pixels.
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] point = { x, y };
		inverse.mapPoints(point);
		return level.geometryHitCheck(point[0], point[1], true);
	}

	/** The current level when its geometry is loaded, else null. */
	private DrawingLevel currentLevel()
	{
		if (manager == null)
			return null;
		MapData mapData = manager.getMapData();
		DrawingLevel level = mapData.getCurrentLevel();
		return level != null && level.geometryLoaded() ? level : null;
	}

	private static List<MarkerOverlay> markers(DrawingLevel level)
	{
		// Copied under the level's lock, so drawing and hit testing walk a snapshot that later
		// changes to the level's list cannot disturb.
		synchronized (level)
		{
			return new ArrayList<MarkerOverlay>(level.getMarkerOverlays());
		}
	}

	/** Where the marker's image goes on screen, its anchor on the marker's place. */
	private static Rect markerRect(MarkerOverlay marker, DrawingLevel level, Matrix matrix)
	{
		// Null when the marker has no place on this level; such a marker is neither drawn nor hit.
		float[] xy = marker.getMarkerXY(level);
		AnchoredDrawable drawable = marker.getDrawable();
		if (xy == null || drawable == null)
			return null;
		float[] point = { xy[0], xy[1] };
		matrix.mapPoints(point);
		// Example: an anchor mapped to screen (200, 300) with offset (8, 8) and a 16x16 image
		// gives the rect 192,292 to 208,308, centred on the place.
		int left = Math.round(point[0] - drawable.getMarkerOffsetX());
		int top = Math.round(point[1] - drawable.getMarkerOffsetY());
		return new Rect(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
	}
}
