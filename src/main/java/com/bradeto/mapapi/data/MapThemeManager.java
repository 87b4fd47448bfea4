package com.bradeto.mapapi.data;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.store.ThemeDataListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The theme the map is drawn with. The "standard" theme of the "indoor" map type is asked from
 * the map server when the map is first drawn; until it comes, default colours are used. Theme
 * listeners hear of the load or its error.
 */
public class MapThemeManager implements ThemeDataListener
{
	private static final String FAMILY = "standard";
	private static final String MAP_TYPE = "indoor";

	private final BradetoManager manager;
	private final List<ThemeDataListener> listeners = new CopyOnWriteArrayList<ThemeDataListener>();
	private volatile MapTheme mapTheme = new MapTheme(null);
	private boolean requested = false;

	public MapThemeManager(BradetoManager manager)
	{
		this.manager = manager;
	}

	public void addThemeListener(ThemeDataListener listener)
	{
		listeners.add(listener);
	}

	public MapTheme getMapTheme()
	{
		synchronized (this)
		{
			if (!requested)
			{
				requested = true;
				manager.getDataStore().themeRequest(this, FAMILY, MAP_TYPE, -1);
			}
		}
		return mapTheme;
	}

	public void onThemeLoaded(Theme theme)
	{
		mapTheme = new MapTheme(theme);
		for (ThemeDataListener listener : listeners)
			listener.onThemeLoaded(theme);
		manager.redrawMap();
	}

	public void onThemeError(int errorCode)
	{
		for (ThemeDataListener listener : listeners)
			listener.onThemeError(errorCode);
	}
}
