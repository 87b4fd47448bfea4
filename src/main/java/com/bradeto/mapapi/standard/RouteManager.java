/*
 * Collects the start and end of a route, picked from map objects, and shows them as markers on a
 * temporary layer. Once both ends are set, requestRoute sends a route request through the data
 * store with this object as the listener. layerLoaded then adds the returned layer to the map,
 * clears the temporary markers and route state, and passes the result to the stored callback.
 * connect must be called before markers can show or a request can be sent, because both use
 * mapData and bradetoManager.
 */
package com.bradeto.mapapi.standard;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.data.PointReference;
import com.bradeto.mapapi.store.AnnotationResponseDataListener;
import com.bradeto.mapapi.store.DataStore;

public class RouteManager implements AnnotationResponseDataListener
{
	public static final String START_ICON_NAME = "RouteStart";
	public static final String END_ICON_NAME = "RouteEnd";
	public static final String ROUTE_LAYER_NAME = "MIC_ROUTE";

	private BradetoManager bradetoManager;
	private MapData mapData;
	private BradetoLocationManager locationManager;

	private RouteCallback callback = null;
	private RouteInfo routeInfo;

	/**
	 * Holds only the start and end markers. connect adds it, and the marker updates add it again
	 * whenever it is not showing.
	 */
	private AnnotationLayer tempRouteLayer;
	private MarkerOverlay startMarker;
	private MarkerOverlay endMarker;

	public RouteManager()
	{
		tempRouteLayer = new AnnotationLayer(ROUTE_LAYER_NAME, "", true, true);
		startMarker = new MarkerOverlay();
		startMarker.setImageNamed(START_ICON_NAME);
		endMarker = new MarkerOverlay();
		endMarker.setImageNamed(END_ICON_NAME);
	}


	public void setLocationManager(BradetoLocationManager locationManager) {
		this.locationManager = locationManager;
	}

	public void connect(BradetoManager bradetoManager) {
		this.bradetoManager = bradetoManager;
		this.mapData = bradetoManager.getMapData();
		mapData.addLayer(tempRouteLayer);
	}
	
	public void disconnect(BradetoManager bradetoManager)
	{
		mapData.removeLayer(tempRouteLayer);
		this.bradetoManager = null;
		mapData = null;
	}
	
	public boolean routeReady()
	{
		// False until a RouteInfo exists and both of its ends are set.
		return (routeInfo != null) ? routeInfo.getRouteReady() : false;
	}
	
	public void requestRoute(RouteCallback callback)
	{

		// The callback is stored even when nothing is sent; no request goes out, and no callback
		// fires, if the route is not ready or the map data has no community.
		this.callback = callback;

		if(routeReady()) {
			DataStore dataStore = bradetoManager.getDataStore();
			Community community = mapData.getCommunity();
			if (community != null) {
				int cid = community.getId();
				int mapVersion = mapData.getMapVersion();
				// layerLoaded casts the refData it receives to RouteInfo and reads its end title.
				dataStore.routeRequest(cid, routeInfo, mapVersion, this, ROUTE_LAYER_NAME);
			}
		}
	}

	public void clearRoute()
	{
	}

	public boolean routeInProgress()
	{
		return false;
	}
	
	public void cancelRoute()
	{
	}
	
	public String getStartTitle()
	{
		if(routeInfo != null)
		{
			RouteInfo.RouteLocation rl = routeInfo.getStart();
			if(rl != null)
				return rl.title;
		}
		
		return null;
	}
	
	public String getEndTitle()
	{
		if(routeInfo != null)
		{
			RouteInfo.RouteLocation rl = routeInfo.getEnd();
			if(rl != null)
				return rl.title;
		}
		
		return null;
	}

	public boolean allowGpsLocation()
	{
		return false;
	}
	
	public void clearStart()
	{
		if(routeInfo != null)
		{
			routeInfo.setStart(null);
			updateStartMarker();
		}
	}
	
	public void setStart(MapObjectInfo mapObjectInfo)
	{
		// Created lazily, so setting only one end leaves routeReady false.
		if(routeInfo == null)
			routeInfo = new RouteInfo();
		RouteInfo.RouteLocation rl = new RouteInfo.RouteLocation();
		rl.setMOI(mapObjectInfo);
		
		routeInfo.setStart(rl);
		
		updateStartMarker();
	}
	
	public void setStartFromCurrentLocation()
	{
	}
	
	public void clearEnd()
	{
		if(routeInfo != null)
		{
			routeInfo.setEnd(null);
			updateEndMarker();
		}	
	}
	
	public void setEnd(MapObjectInfo mapObjectInfo)
	{
		if(routeInfo == null)
			routeInfo = new RouteInfo();
		RouteInfo.RouteLocation rl = new RouteInfo.RouteLocation();
		rl.setMOI(mapObjectInfo);
		
		routeInfo.setEnd(rl);
		
		updateEndMarker();
	}
	
	public void setEndFromCurrentLocation()
	{
	}
	
	public void layerLoaded(int cid, String lang, int mapVersion, com.bradeto.mapapi.data.AnnotationLayer layer, Object refData)
	{
		RouteInfo.RouteLocation rl = ((RouteInfo)refData).getEnd();
		// The new route layer takes its title from the end location.
		layer.setTitle(rl.title);

		// Clearing drops routeInfo, so the callback below receives refData, and a new route needs
		// both ends set again.
		clearRouteCache();
		
		if(mapData != null)
		{
			mapData.addLayer(layer);
			layer.show();
		}
		
		if(callback != null)
		{
			callback.onRouteCompleted((RouteInfo)refData);
		}
	}
	
	public void onLayerError(int cid, int error)
	{
		// routeInfo is kept on error, so the same ends can be requested again.
		if(callback != null)
			callback.onRouteError(routeInfo, error);
	}
	
	private void clearRouteCache()
	{
		tempRouteLayer.removeAnnotation(startMarker);
		tempRouteLayer.removeAnnotation(endMarker);
		routeInfo = null;
	}
	
	private void updateStartMarker()
	{

		// Adds the layer again if it is hidden, but only while connected.
		if (!tempRouteLayer.isShowing() && mapData != null) {
			mapData.addLayer(tempRouteLayer);
            tempRouteLayer.show();
		}

		if(routeInfo != null)
		{
			RouteInfo.RouteLocation rl = routeInfo.getStart();
			if(rl != null)
			{
				PointReference startPoint = rl.markerPoint;
				// The marker is removed before it is added so it never appears twice; a null
				// marker point leaves it removed.
				tempRouteLayer.removeAnnotation(startMarker);
				//Set or update map marker
				if(startPoint != null)
				{
					startMarker.setLocation(startPoint);
					tempRouteLayer.addAnnotation(startMarker);
				}

			}
		}
	}
	
	private void updateEndMarker()
	{
		if (!tempRouteLayer.isShowing() && mapData != null) {
			mapData.addLayer(tempRouteLayer);
            tempRouteLayer.show();
		}

		if(routeInfo != null)
		{
			RouteInfo.RouteLocation rl = routeInfo.getEnd();
			if(rl != null)
			{
				PointReference endPoint = rl.markerPoint;
				
				// Removed and re-added for the same reason as the start marker.
				tempRouteLayer.removeAnnotation(endMarker);
				//Set or update map marker
				if(endPoint != null)
				{
					endMarker.setLocation(endPoint);
					tempRouteLayer.addAnnotation(endMarker);
				}

			}
		}
	}
	
	/**
	 * Called from layerLoaded on success and from onLayerError with the error code the store
	 * reports.
	 */
	public interface RouteCallback
	{
		void onRouteCompleted(RouteInfo routeInfo);
		void onRouteError(RouteInfo routeInfo, int errorCode);
	}
	
}
