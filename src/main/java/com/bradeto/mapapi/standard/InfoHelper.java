package com.bradeto.mapapi.standard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.Entity;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapObjectInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The info page of a map object: its name, level and what is inside it, from the map's own data
 * (partial data, as nothing more is asked from the server). "Show on map" asks to enter the map at
 * the object; the info listener (or else the page's activity, when it is one) hears of it through
 * onObjectLoaded and calls enterMap.
 */
public class InfoHelper
{
	public interface InfoListener
	{
		void onDetailLoaded(int detailType, Object detail);

		void onError(int errorCode);

		void onObjectLoaded(boolean partialData);
	}

	private final BradetoManager manager;
	private final SelectionManager selectionManager;
	private final InfoListener infoListener;
	private Bundle page;
	private boolean doEnter = false;

	public InfoHelper(BradetoManager manager, SelectionManager selectionManager, InfoListener infoListener)
	{
		this.manager = manager;
		this.selectionManager = selectionManager;
		this.infoListener = infoListener;
	}

	public static Bundle getInfoBundle(MapObjectInfo info)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("type", info.getType().getValue());
		bundle.putInt("id", info.getId());
		bundle.putString("name", info.getName());
		bundle.putInt("levelId", info.getLevelId());
		bundle.putFloatArray("xy", info.getXY());
		ArrayList<String> entities = new ArrayList<String>();
		addNames(entities, info.getIdEntities());
		addNames(entities, info.getContentsEntities());
		bundle.putStringArrayList("entities", entities);
		return bundle;
	}

	private static void addNames(List<String> names, List<Entity> entities)
	{
		if (entities != null)
			for (Entity entity : entities)
				names.add(entity.getName());
	}

	public void initPage(Activity activity, Bundle bundle)
	{
		page = bundle;
		doEnter = false;
		final InfoListener listener = infoListener != null ? infoListener
				: activity instanceof InfoListener ? (InfoListener) activity : null;

		StringBuilder message = new StringBuilder();
		DrawingLevel level = level(bundle.getInt("levelId"));
		if (level != null)
			message.append(level.getName());
		for (String entity : bundle.getStringArrayList("entities"))
			message.append('\n').append(entity);

		new AlertDialog.Builder(activity)
			.setTitle(bundle.getString("name"))
			.setMessage(message.toString())
			.setPositiveButton("Show on map", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					doEnter = true;
					if (listener != null)
						listener.onObjectLoaded(true);
				}
			})
			.setNegativeButton("Close", null)
			.show();
	}

	public boolean getDoEnter()
	{
		return doEnter;
	}

	/** Shows the page's object: its level, centred in the view. */
	public void enterMap()
	{
		doEnter = false;
		if (page == null)
			return;
		MapData mapData = manager.getMapData();
		int levelId = page.getInt("levelId");
		DrawingLevel current = mapData.getCurrentLevel();
		if (current == null || current.getLevelId() != levelId)
			mapData.setLevel(levelId);
		float[] xy = page.getFloatArray("xy");
		if (xy != null)
			manager.getViewRegion().centerOn(xy[0], xy[1]);
		selectionManager.clearSelection();
		manager.redrawMap();
	}

	private DrawingLevel level(int levelId)
	{
		Drawing drawing = manager.getMapData().getCurrentDrawing();
		if (drawing != null)
			for (DrawingLevel level : drawing.getLevels())
				if (level.getLevelId() == levelId)
					return level;
		return null;
	}
}
