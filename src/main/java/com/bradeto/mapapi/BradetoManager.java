/*
 * Holds one lazily created data store, map data, view region, tile manager, theme manager and
 * error monitor, and wires them together when each is first created. The error monitor and view
 * region listen for community changes on the map data, and the monitor also listens to the theme
 * manager. Map view changes go out to the registered MapViewListeners under mapViewLock and then
 * the list's own lock. close drops the components and stops the tile manager, so later getter
 * calls build fresh ones.
 */
package com.bradeto.mapapi;

import android.content.Context;

import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapThemeManager;
import com.bradeto.mapapi.render.MapViewRegion;
import com.bradeto.mapapi.render.BradetoMapView;
import com.bradeto.mapapi.render.TileManager;
import com.bradeto.mapapi.store.DataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * This class provides access to the map data, view region, theme,
 * tile and data store managers, creating each on first use
 *
 */
public class BradetoManager
{
	private DataStore dataStore;
	
	private MapData mapData;
	
	private MapViewRegion viewRegion;
	
	private MapThemeManager themeManager;
	
	private TileManager tileManager;
	
	private ErrorMonitor errorMonitor;
	
	/**
	 * Static, so a context set through any instance is shared by all managers and read through the
	 * static getter.
	 */
	private static Context appContext;
	
	private BradetoMapView mapView;
	
	private List<MapViewListener> mapViewListeners = new ArrayList<MapViewListener>();
	
	private Object mapViewLock = new Object();
	
	private String lang;

	
	public void setApplicationContext(Context context)
	{
		BradetoManager.appContext = context;
	}
	
	public static Context getApplicationContext()
	{
		return appContext;
	}
	
	
	public void setRequestKey(String key)
	{
		DataStore dataStore = getDataStore();
		
		dataStore.setRequestKey(key);
	}


	
	public synchronized ErrorMonitor getErrorMonitor() {
		if (errorMonitor == null) {
			errorMonitor = new ErrorMonitor();
			
		}

		return errorMonitor;

	}
	
	
	/**
	 * 
	 * Returns the MapData class responsible for loading map data
	 * 
	 * @return MapData instance of this manager
	 */
	public synchronized MapData getMapData() {
		if (mapData == null) {
			// mapData is assigned before getTileManager runs, and getTileManager calls back into
			// getMapData. That nested call returns this instance instead of recursing, and the
			// reentrant monitor lets it proceed.
			mapData = new MapData(this);
			
			mapData.setTileManager(getTileManager());
			
			ErrorMonitor errorMonitor = getErrorMonitor();
			
			mapData.addCommunityChangedListener(errorMonitor);

		}

		return mapData;
	}
	
	
	/**
	 * Returns the MapViewRegion that knows which MapRegions are currently viewable in the
	 * BradetoMapView
	 * 
	 * @return MapViewRegion instance of this manager
	 */
	public synchronized MapViewRegion getViewRegion() {
		if (viewRegion == null) {
			viewRegion = new MapViewRegion(this);
			
			MapData mapData = getMapData();
			
			mapData.addCommunityChangedListener(viewRegion);
		}

		return viewRegion;
	}
	
	
	public synchronized TileManager getTileManager() {
		if (tileManager == null) {
			tileManager = new TileManager(this);
			tileManager.setMapData(getMapData());
		}

		return tileManager;
	}
	

	public synchronized MapThemeManager getMapThemeManager()
	{
		if (themeManager == null) {
			themeManager = new MapThemeManager(this);
			
			ErrorMonitor errorMonitor = getErrorMonitor();
			
			themeManager.addThemeListener(errorMonitor);
		}

		return themeManager;
	}
	
	
	public synchronized DataStore getDataStore() {
		if (dataStore == null) {
			dataStore = new DataStore();
			// Seeds the store with the current language, which is the locale default unless
			// setLang ran first.
			dataStore.setLang(getLang());
		}

		return dataStore;
	}
	
	
	public String getLang()
	{
		if (lang == null) lang = Locale.getDefault().getLanguage();
		return lang;
	}
	
	
	public void setLang(String newLang)
	{
		lang = newLang;
		DataStore dataStore = getDataStore();
		dataStore.setLang(newLang);
	}
	
	
	public void close()
	{
		
		this.clearMapViewListeners();
		
		// errorMonitor and mapView are kept, so a later getMapData registers the same monitor on
		// the new map data.
		dataStore = null;
		
		mapData = null;
		
		viewRegion = null;
		
		themeManager = null;
		
		if (tileManager != null) tileManager.stop();
		tileManager = null;
	}
	
	
	/**
	 * Sets the current map view and passes it on to all map view listeners
	 * 
	 * @param mapView the new map view, or null
	 */
	public void setMapView(BradetoMapView mapView)
	{
		synchronized (mapViewLock)
		{
			this.mapView = mapView;
			
			if (mapView != null)
			{
				// tileManager is read directly here, so getTileManager must have run before a
				// non-null view is set.
				tileManager.notifyNewMapView();
			}
			
			synchronized (mapViewListeners)
			{
				for (MapViewListener mvl : mapViewListeners)
				{
					mvl.setMapView(mapView);
				}
			}
		}
	}
	
	
	public void addMapViewListener(MapViewListener mapViewListener)
	{
		synchronized (mapViewListeners)
		{
			// Duplicates are ignored, and a newly added listener receives the view only at the
			// next setMapView.
			if (!mapViewListeners.contains(mapViewListener)) mapViewListeners.add(mapViewListener);
		}
	}
	
	
	public void removeMapViewListener(MapViewListener mapViewListener)
	{
		// The listener is cleared even if it was never registered.
		mapViewListener.setMapView(null);
		
		synchronized (mapViewListeners)
		{
			mapViewListeners.remove(mapViewListener);
		}
	}

	
	public void clearMapViewListeners()
	{
		synchronized (mapViewListeners)
		{
			for (MapViewListener listener : mapViewListeners)
			{
				listener.setMapView(null);
			}
			
			mapViewListeners.clear();
		}
	}

	
	public boolean redrawMap()
	{
		boolean ok = false;
		
		// Reads the field once, so a concurrent setMapView(null) cannot null it between the check
		// and the call. A return of false means no view was attached.
		BradetoMapView mmv = mapView;
		
		if (mmv != null)
		{
			ok = true;
			
			mmv.redrawMap();
		}
		
		return ok;
	}
		
}
