// Stand-in for the Google Maps add-on (v1) class com.google.android.maps.MapView: a Web Mercator map of zoom 1-21
// around a centre. It draws a plain background (no tiles) and its overlays in order, hands a tap to the overlays
// (topmost first) and pans on a drag. Child views are placed at a GeoPoint or at x/y with a Gravity alignment.
// The built-in zoom controls are a ZoomControls child at the bottom centre that calls the ZoomButtonsController's
// zoom listener.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final double MAX_LAT = 85.05112878;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean satellite = false;
	private ZoomControls zoomControls;
	private BuiltInZoomButtons zoomButtons;
	private float downX, downY, lastX, lastY;
	private boolean dragging = false;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6()) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6()) + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize();
			double wx = worldX(center.getLongitudeE6()) + x - getWidth() / 2.0;
			double wy = Math.max(0, Math.min(size, worldY(center.getLatitudeE6()) + y - getHeight() / 2.0));
			double lon = wx / size * 360.0 - 180.0;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		// The context is not checked here, unlike the add-on's MapView, which throws
		// IllegalArgumentException when it is not created inside a MapActivity.
		super(context, attrs);
	}

	public MapView(Context context, String apiKey) {
		// apiKey is ignored in this stub, whereas the add-on's MapView needs a valid key to load
		// its map tiles; there is no MapActivity check here either.
		super(context);
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	private double worldX(int lonE6) {
		return (lonE6 / 1E6 + 180.0) / 360.0 * worldSize();
	}

	private double worldY(int latE6) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latE6 / 1E6))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	/** Centres the map on point at the zoom level (kept within 1-21). */
	void moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** Latitude span of the view, in microdegrees. */
	public int getLatitudeSpan() {
		return projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/** Longitude span of the view, in microdegrees. */
	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * 360.0 / worldSize() * 1E6);
	}

	public void setSatellite(boolean on) {
		// Only the background colour changes in this stub; the add-on's MapView switches to
		// satellite imagery tiles.
		satellite = on;
		invalidate();
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					getZoomButtonsController();
					zoomButtons.listener.onZoom(true);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					getZoomButtonsController();
					zoomButtons.listener.onZoom(false);
				}
			});
			addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		}
		if (zoomControls != null)
			zoomControls.setVisibility(on ? VISIBLE : GONE);
	}

	/** The built-in zoom controls' controller; its default listener zooms in and out. */
	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtons == null) {
			zoomButtons = new BuiltInZoomButtons(this);
			zoomButtons.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
				public void onVisibilityChanged(boolean visible) {
				}

				public void onZoom(boolean zoomIn) {
					if (zoomIn)
						controller.zoomIn();
					else
						controller.zoomOut();
				}
			});
		}
		return zoomButtons;
	}

	/** Keeps the zoom listener for the ZoomControls' buttons. */
	private static class BuiltInZoomButtons extends ZoomButtonsController {
		OnZoomListener listener;

		BuiltInZoomButtons(View ownerView) {
			super(ownerView);
		}

		@Override
		public void setOnZoomListener(OnZoomListener listener) {
			super.setOnZoomListener(listener);
			this.listener = listener;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Overlays get only onTap here, unlike the add-on's MapView, which first offers each touch
		// to every overlay's onTouchEvent.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(ev.getX() - downX, ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
				dragging = true;
			if (dragging) {
				moveTo(projection.fromPixels(Math.round(getWidth() / 2f - (ev.getX() - lastX)), Math.round(getHeight() / 2f - (ev.getY() - lastY))), zoom);
				lastX = ev.getX();
				lastY = ev.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = projection.fromPixels(Math.round(ev.getX()), Math.round(ev.getY()));
				List<Overlay> list = new ArrayList<Overlay>(overlays);
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).onTap(p, this))
						break;
				}
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** The renderer: a plain background, the overlays in list order, then the child views. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xff35452f : 0xffeeeae2);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (zoomControls != null) {
			LayoutParams zoomLp = (LayoutParams) zoomControls.getLayoutParams();
			zoomLp.x = getWidth() / 2;
			zoomLp.y = getHeight();
		}
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.point != null)
				projection.toPixels(lp.point, p);
			else
				p.set(lp.x, lp.y);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			int left = horizontal == Gravity.CENTER_HORIZONTAL ? p.x - w / 2 : horizontal == Gravity.RIGHT ? p.x - w : p.x;
			int top = vertical == Gravity.CENTER_VERTICAL ? p.y - h / 2 : vertical == Gravity.BOTTOM ? p.y - h : p.y;
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, Gravity.TOP | Gravity.LEFT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(getContext(), attrs);
		return new LayoutParams(p.width, p.height, 0, 0, Gravity.TOP | Gravity.LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, 0, 0, Gravity.TOP | Gravity.LEFT);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/** Places a child at point when it is set, else at x/y in view pixels; alignment is a Gravity. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, int x, int y, int alignment) {
			super(width, height);
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
