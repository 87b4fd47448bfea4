/*
 * Reads one shape of a level from JSON and serves it for hit tests, drawing and labels. read fills
 * the shape arrays, grows the bounding box from every point and falls back to the box's centre for
 * the marker point; hitCheck, renderShape and renderLabel all work from those arrays and that box.
 * renderShape and renderLabel build their paths and label on first use and keep them, so the
 * shapes are not re-read after the first draw.
 */
package com.bradeto.mapapi.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.bradeto.mapapi.shape.RotRect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shape on a level, read from the level JSON: "id", type "t" (Background, Building, Unit, ...),
 * name "nm", shapes "shp" ([kind, x1, y1, x2, y2, ...], kind 0 a polygon, 1 a line), centre
 * "mx"/"my", and optional address "adr", entities "e" and "ie", detail "dt"/"dtl".
 * Units are clickable.
 */
public class Geometry extends MapObject
{
	private String type;
	private final List<float[]> shapes = new ArrayList<float[]>();
	/**
	 * Stays null when no shape has a point; hitCheck then returns false and no label is made.
	 */
	private RectF bounds;
	private float mx;
	private float my;
	private GeometryAddress address;
	private List<Entity> entities;
	private List<Entity> internalEntities;
	private int detailType;
	private Object detailObject;
	/**
	 * Built together with lines on the first renderShape call; null until then.
	 */
	private Path polygons;
	private Path lines;
	private LabelInfo label;
	/**
	 * Set once a label has been tried, so a null label from createTextLabel is not retried on
	 * every frame.
	 */
	private boolean labelMade = false;

	public static Geometry load(JSONObject geomJSON) throws Exception
	{
		Geometry geom = new Geometry();
		geom.read(geomJSON);
		return geom;
	}

	void read(JSONObject json) throws Exception
	{
		id = json.getInt("id");
		type = json.optString("t", "");
		name = json.optString("nm", "");
		// Only the exact, case-sensitive type "Unit" is clickable; every other type, including an
		// empty one, is not.
		clickable = type.equals("Unit");

		JSONArray shp = json.getJSONArray("shp");
		for (int i = 0; i < shp.length(); i++)
		{
			JSONArray pts = shp.getJSONArray(i);
			float[] shape = new float[pts.length()];
			for (int j = 0; j < shape.length; j++)
			{
				shape[j] = (float) pts.getDouble(j);
			}
			shapes.add(shape);
			// Points start after the kind at index 1, and j + 1 < length skips a trailing odd
			// value; for example [0, 0,0, 4,0, 4,3] gives bounds from 0,0 to 4,3.
			for (int j = 1; j + 1 < shape.length; j += 2)
			{
				if (bounds == null)
					bounds = new RectF(shape[j], shape[j + 1], shape[j], shape[j + 1]);
				else
					bounds.union(shape[j], shape[j + 1]);
			}
		}
		// Without "mx"/"my" the marker point is the bounds centre, 2, 1.5 in the example above, or
		// 0, 0 when there are no points.
		mx = (float) json.optDouble("mx", bounds != null ? bounds.centerX() : 0);
		my = (float) json.optDouble("my", bounds != null ? bounds.centerY() : 0);

		if (json.has("adr"))
			address = new GeometryAddress(json.getString("adr"));
		// An absent "e" or "ie" leaves the list null, not empty.
		entities = loadEntities(json.optJSONArray("e"));
		internalEntities = loadEntities(json.optJSONArray("ie"));
		detailType = json.optInt("dt", 0);
		detailObject = json.optJSONObject("dtl");
	}

	private static List<Entity> loadEntities(JSONArray array) throws Exception
	{
		if (array == null)
			return null;
		List<Entity> list = new ArrayList<Entity>();
		for (int i = 0; i < array.length(); i++)
			list.add(Entity.load(array.getJSONObject(i)));
		return list;
	}

	public RectF getBounds() { return bounds; }

	public GeometryAddress getGeometryAddress() { return address; }

	public List<Entity> getEntities() { return entities; }

	public List<Entity> getInternalEntities() { return internalEntities; }

	public int getDetailType() { return detailType; }

	public Object getDetailObject() { return detailObject; }

	@Override
	public float[] getMarkerXY(DrawingLevel level)
	{
		return new float[] { mx, my };
	}

	/** Whether the map point lies inside one of the geometry's polygons (even-odd rule). */
	public boolean hitCheck(float x, float y)
	{
		if (bounds == null || !bounds.contains(x, y))
			return false;
		for (float[] s : shapes)
		{
			// Only kind 0 polygons can be hit; lines never are.
			if (s[0] != 0)
				continue;
			boolean inside = false;
			int n = (s.length - 1) / 2;
			// j trails i and starts at the last point, so the closing edge back to the first point
			// is tested too.
			for (int i = 0, j = n - 1; i < n; j = i++)
			{
				float xi = s[1 + 2 * i], yi = s[2 + 2 * i], xj = s[1 + 2 * j], yj = s[2 + 2 * j];
				// The division only runs when the edge straddles y, so yj - yi is never zero.
				// Square (0,0),(4,0),(4,4),(0,4) and point 1,1: only the edge at x = 4 lies to the
				// right, one toggle, inside.
				if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
					inside = !inside;
			}
			// Each polygon is tested on its own, so even-odd applies within one polygon, not
			// across overlapping ones.
			if (inside)
				return true;
		}
		return false;
	}

	/** Draws the shapes in map coordinates; lines and outlines keep their width on screen. */
	public void renderShape(Canvas canvas, float zoomScale, MapTheme mapTheme)
	{
		if (polygons == null)
		{
			polygons = new Path();
			lines = new Path();
			for (float[] s : shapes)
			{
				// Any non-zero kind is drawn as an open line.
				Path path = s[0] == 0 ? polygons : lines;
				for (int j = 1; j + 1 < s.length; j += 2)
				{
					if (j == 1)
						path.moveTo(s[j], s[j + 1]);
					else
						path.lineTo(s[j], s[j + 1]);
				}
				if (s[0] == 0)
					path.close();
			}
		}
		// This paint is cached by MapTheme and shared by every geometry of the type, so its stroke
		// width is set again before each draw.
		Paint line = mapTheme.getLinePaint(type);
		if (!polygons.isEmpty())
		{
			canvas.drawPath(polygons, mapTheme.getFillPaint(type));
			// Dividing by zoomScale keeps the screen width fixed: at zoomScale 3 the width is 0.5
			// map units, which is 1.5 pixels.
			line.setStrokeWidth(1.5f / zoomScale);
			canvas.drawPath(polygons, line);
		}
		if (!lines.isEmpty())
		{
			line.setStrokeWidth(5f / zoomScale);
			canvas.drawPath(lines, line);
		}
	}

	/** Draws the name fitted into the middle of the bounds, once it is big enough on screen. */
	public void renderLabel(Canvas canvas, float zoomScale, float biasAngleDeg, MapTheme mapTheme)
	{
		if (!labelMade && bounds != null)
		{
			labelMade = true;
			// The text area is 80% of the width and 40% of the height, unrotated, around the
			// marker point; bounds of 10 by 5 give 8 by 2.
			RotRect area = new RotRect(mx, my, bounds.width() * 0.8f, bounds.height() * 0.4f, 0);
			// The label gets its own copy of the theme's cached text paint.
			label = TextLabelInfo.createTextLabel(name, area, new Paint(mapTheme.getTextPaint(type)));
		}
		if (label != null)
			label.renderLabel(canvas, zoomScale, biasAngleDeg);
	}
}
