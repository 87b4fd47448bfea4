package com.bradeto.mapapi.data;

/**
 * A latitude and longitude, placed on a level through the level's drawing transform. Without a
 * level id it lies on the level whose z is zlevel, in the drawing zcontext (0: any drawing).
 */
public class MLatLonPoint extends PointReference
{
	private final double lat;
	private final double lon;
	private final int zcontext;
	private final int zlevel;

	public MLatLonPoint(double lat, double lon)
	{
		this(lat, lon, 0, 0);
	}

	public MLatLonPoint(double lat, double lon, int zcontext, int zlevel)
	{
		this.lat = lat;
		this.lon = lon;
		this.zcontext = zcontext;
		this.zlevel = zlevel;
	}

	/** {longitude, latitude} */
	public double[] getLonLat()
	{
		return new double[] { lon, lat };
	}

	public int getZcontext()
	{
		return zcontext;
	}

	public int getZlevel()
	{
		return zlevel;
	}

	@Override
	float[] locate(DrawingLevel level, boolean anyLevel)
	{
		Drawing drawing = level.getDrawing();
		boolean onLevel = levelId != 0 ? levelId == level.getLevelId()
				: anyLevel || ((zcontext == 0 || zcontext == drawing.getId()) && zlevel == level.getZlevel());
		return onLevel ? drawing.latLonToMapXY(lat, lon) : null;
	}
}
