package com.bradeto.mapapi.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A community as the map server's communitymap sends it: "id", map version "v" and its
 * drawings "d" with their levels; one level may be marked the main one ("r").
 */
public class Community
{
	private int id;
	private int mapVersion;
	private List<Drawing> drawings = new ArrayList<Drawing>();

	public static Community load(JSONObject json) throws Exception
	{
		Community community = new Community();
		community.id = json.getInt("id");
		community.mapVersion = json.optInt("v", -1);
		JSONArray d = json.getJSONArray("d");
		for (int i = 0; i < d.length(); i++)
			community.drawings.add(Drawing.load(d.getJSONObject(i)));
		return community;
	}

	public int getId() { return id; }

	int getMapVersion() { return mapVersion; }

	DrawingLevel getLevel(int levelId)
	{
		for (Drawing drawing : drawings)
			for (DrawingLevel level : drawing.getLevels())
				if (level.getLevelId() == levelId)
					return level;
		return null;
	}

	/** The level marked main, else the first level of the first drawing; null when there is none. */
	DrawingLevel getMainLevel()
	{
		for (Drawing drawing : drawings)
			for (DrawingLevel level : drawing.getLevels())
				if (level.getIsMain())
					return level;
		for (Drawing drawing : drawings)
			if (!drawing.getLevels().isEmpty())
				return drawing.getLevels().get(0);
		return null;
	}
}
