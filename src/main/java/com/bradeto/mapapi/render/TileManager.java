package com.bradeto.mapapi.render;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.CommunityChangedListener;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MapData;

/**
 * Keeps the map view's picture current: asks for a redraw when a new view is set, when the shown
 * community or level changes and when layers change, until stopped.
 */
public class TileManager implements CommunityChangedListener
{
	private final BradetoManager manager;
	private volatile boolean stopped = false;

	public TileManager(BradetoManager manager)
	{
		this.manager = manager;
	}

	public void setMapData(MapData mapData)
	{
		mapData.addCommunityChangedListener(this);
	}

	public void notifyNewMapView()
	{
		stopped = false;
		manager.redrawMap();
	}

	/** The map data's layers or community changed. */
	public void dataChanged()
	{
		if (!stopped)
			manager.redrawMap();
	}

	public void stop()
	{
		stopped = true;
	}

	public void onCommunityChanged(Community community, Drawing drawing, DrawingLevel level, int flags)
	{
		dataChanged();
	}

	public void onCommunityError(int errorCode, int cid, int levelId, int drawingId, int mapVersion)
	{
	}
}
