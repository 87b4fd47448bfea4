package com.bradeto.mapapi.data;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.bradeto.mapapi.render.AnchoredDrawable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A marker at a place, with an image (named or the caller's own) and a detail type and object
 * that a tap on it hands back. Markers with a higher z-index are drawn over lower ones.
 */
public class MarkerOverlay extends MapObject implements Annotation
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private PointReference location;
	private AnchoredDrawable drawable;
	private int detailType = 0;
	private Object detailObject = null;
	private String layerName;
	private int zIndex = 0;

	public MarkerOverlay()
	{
		id = lastId.incrementAndGet();
	}

	/**
	 * A built-in image: "RouteStart" (green), "RouteEnd" (red), "TrackingDot" (blue), any other
	 * name a grey dot.
	 */
	public void setImageNamed(String imageName)
	{
		int color = "RouteStart".equals(imageName) ? 0xFF2E7D32 : "RouteEnd".equals(imageName) ? 0xFFC62828
				: "TrackingDot".equals(imageName) ? 0xFF1565C0 : 0xFF616161;
		ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.getPaint().setColor(color);
		dot.setIntrinsicWidth(20);
		dot.setIntrinsicHeight(20);
		drawable = new MarkerIcon(dot, 10, 10);
	}

	public void setImageCustom(AnchoredDrawable drawable) { this.drawable = drawable; }

	public AnchoredDrawable getDrawable() { return drawable; }

	public void setLocation(PointReference location) { this.location = location; }

	public PointReference getLocation() { return location; }

	public void setDetail(int detailType, Object detailObject)
	{
		this.detailType = detailType;
		this.detailObject = detailObject;
	}

	public int getDetailType() { return detailType; }

	public Object getDetailObject() { return detailObject; }

	public void setZIndex(int zIndex) { this.zIndex = zIndex; }

	public int getZIndex() { return zIndex; }

	public String getLayerName() { return layerName; }

	public void setLayerName(String layerName) { this.layerName = layerName; }

	@Override
	public float[] getMarkerXY(DrawingLevel level)
	{
		return location != null ? location.locate(level, true) : null;
	}
}
