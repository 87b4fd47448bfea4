package com.bradeto.mapapi.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One drawing of a community, such as a building, with its levels. Its transform "t" takes map
 * x, y to lon = t0*x + t2*y + t4 and lat = t1*x + t3*y + t5.
 */
public class Drawing
{
	private int id;
	private double[] t = new double[6];
	private List<DrawingLevel> levels = new ArrayList<DrawingLevel>();

	static Drawing load(JSONObject json) throws Exception
	{
		Drawing drawing = new Drawing();
		drawing.id = json.getInt("id");
		JSONArray t = json.getJSONArray("t");
		for (int i = 0; i < 6; i++)
			drawing.t[i] = t.getDouble(i);
		JSONArray lvl = json.getJSONArray("lvl");
		for (int i = 0; i < lvl.length(); i++)
		{
			DrawingLevel level = DrawingLevel.load(lvl.getJSONObject(i));
			level.setDrawing(drawing);
			drawing.levels.add(level);
		}
		return drawing;
	}

	public int getId() { return id; }

	public List<DrawingLevel> getLevels() { return levels; }

	/** The angle, clockwise, from the map's up (-y) to north. */
	public double getOffsetAngleRad()
	{
		double det = t[0] * t[3] - t[2] * t[1];
		return Math.atan2(-t[2] / det, -t[0] / det);
	}

	public float[] latLonToMapXY(double lat, double lon)
	{
		double dlon = lon - t[4], dlat = lat - t[5], det = t[0] * t[3] - t[2] * t[1];
		return new float[] { (float) ((dlon * t[3] - t[2] * dlat) / det), (float) ((t[0] * dlat - t[1] * dlon) / det) };
	}

	/** Metres in one map unit, along y. */
	public float getMetersPerUnit()
	{
		return (float) (111320 * Math.hypot(t[2] * Math.cos(Math.toRadians(t[5])), t[3]));
	}
}
