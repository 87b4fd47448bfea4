package com.bradeto.mapapi.data;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A theme as the map server sends it: version "v" and per geometry type "s" the colours
 * [fill, line, text].
 */
public class Theme
{
	private int mapTypeVersion;
	final Map<String, int[]> styles = new HashMap<String, int[]>();

	public static Theme load(JSONObject json) throws Exception
	{
		Theme theme = new Theme();
		theme.mapTypeVersion = json.getInt("v");
		JSONObject s = json.getJSONObject("s");
		for (Iterator<String> it = s.keys(); it.hasNext();)
		{
			String type = it.next();
			JSONArray colors = s.getJSONArray(type);
			theme.styles.put(type, new int[] { Color.parseColor(colors.getString(0)),
					Color.parseColor(colors.getString(1)), Color.parseColor(colors.getString(2)) });
		}
		return theme;
	}

	public int getMapTypeVersion()
	{
		return mapTypeVersion;
	}
}
