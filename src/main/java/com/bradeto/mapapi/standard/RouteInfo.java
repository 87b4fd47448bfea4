/*
 * Holds the start and end of a route and builds the request URL for it. Each RouteLocation is
 * filled from a map object by setMOI, which keeps an optional geometry id and iso level, a title,
 * a point for the map marker and a point for the URL. getRouteUrl writes the start parameters and
 * then the end parameters after the route path. It returns null unless both ends are set and each
 * end yields at least one parameter.
 */
package com.bradeto.mapapi.standard;

import com.bradeto.mapapi.data.GeomReference;
import com.bradeto.mapapi.data.MLatLonPoint;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MapPoint;
import com.bradeto.mapapi.data.PointReference;

public class RouteInfo
{
	private static final String ROUTE_REQUEST_STRING = "/v4/resources/route/json";
	
	private RouteLocation start;
	private RouteLocation end;
	
	public void setStart(RouteLocation start)
	{
		this.start = start;
	}
	
	public RouteLocation getStart()
	{
		return start;
	}
	
	public void setEnd(RouteLocation end)
	{
		this.end = end;
	}
	
	public RouteLocation getEnd()
	{
		return end;
	}

	public boolean getRouteReady()
	{
		if(start != null && end != null)
			return true;
		
		return false;
	}
	
	/**
	 * Example: host H, cid 5, lang en and mapVersion -1 give
	 * H/v4/resources/route/json/cid/5/lang/en?, followed by the start parameters, an ampersand and
	 * the end parameters.
	 */
	public String getRouteUrl(String hostUrl, int cid, int mapVersion, String lang)
	{
		if(start != null && end != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(hostUrl).append(ROUTE_REQUEST_STRING);
			sb.append("/cid/").append(cid);
			sb.append("/lang/").append(lang);
			//Use active url
			if(mapVersion != -1)
				sb.append("/version/").append(mapVersion);
			
			sb.append("?");
			
			String startParams = getParamString("start", start);
			// An empty string means the location had neither a geometry id nor a usable point, so
			// no URL is returned at all.
			if(startParams.length() == 0)
			{
				//Error
				return null;
			}
			sb.append(startParams);
			sb.append("&");
			
			String endParams = getParamString("end", end);
			if(endParams.length() == 0)
			{
				//Error
				return null;
			}
			sb.append(endParams);
			
			return sb.toString();
		}
		
		return null;
	}
	
	private String getParamString(String startEndPrefix, RouteLocation loc)
	{
		StringBuilder sb = new StringBuilder();
		boolean gidAdded = false;
		// A gid of 0 counts as no geometry. The prefix is joined without a separator, so gid 12
		// for the start gives startgeom=12.
		if(loc.gid != 0)
		{
			sb.append(startEndPrefix).append("geom=").append(loc.gid);
			// The iso level is only sent together with a geometry id.
			if(loc.isoLevel != 0)
				sb.append("&").append(startEndPrefix).append("isolvl=").append(loc.isoLevel);
			gidAdded = true;
		}
		
		if(loc.urlPoint != null)
		{
			// Latitude/longitude points send lat and lon; any other point is cast to MapPoint and
			// sends map x/y instead.
			if(loc.urlPoint instanceof MLatLonPoint)
			{
				MLatLonPoint llp = (MLatLonPoint)loc.urlPoint;
				double[] lonlat = llp.getLonLat();
				
				if(lonlat != null)
				{
					// The ampersand is needed only when geometry parameters were already written,
					// as in startgeom=12&startlat=...
					if(gidAdded)
						sb.append("&");
					
					// getLonLat puts longitude first, so index 1 is the latitude.
					sb.append(startEndPrefix).append("lat=").append(lonlat[1]);
					sb.append("&").append(startEndPrefix).append("lon=").append(lonlat[0]);	
					
					// A level id of 0 sends zcontext and zlevel in place of lid.
					if(llp.getLevelId() == 0)
					{
						sb.append("&").append(startEndPrefix).append("zcontext=").append(llp.getZcontext());
						sb.append("&").append(startEndPrefix).append("zlevel=").append(llp.getZlevel());
					}
					else
					{
						sb.append("&").append(startEndPrefix).append("lid=").append(llp.getLevelId());
					}
				}

			}
			else
			{
				MapPoint mp = (MapPoint)loc.urlPoint;
				float[] xy = mp.getXY();
				
				if(xy != null)
				{
					if(gidAdded)
						sb.append("&");
					
					sb.append(startEndPrefix).append("mx=").append(xy[0]);
					sb.append("&").append(startEndPrefix).append("my=").append(xy[1]);
					sb.append("&").append(startEndPrefix).append("lid=").append(mp.getLevelId());
				}
			}
		}
		
		return sb.toString();
	}
	
	public static class RouteLocation
	{
		/**
		 * Zero means unset for both gid and isoLevel, which matches the checks in getParamString.
		 */
		public int gid = 0;
		public int isoLevel = 0;
		public PointReference markerPoint;
		public PointReference urlPoint;
		public String title;
		
		public RouteLocation()
		{

		}
		
		public void setMOI(MapObjectInfo moi)
		{
			
			// Only geometry objects supply a gid, and isoLevel is copied from the level id only
			// when the object reports an iso level.
			if(moi.getType() == MapObjectInfo.Type.GEOMETRY)
			{
				gid = moi.getId();
				if(moi.getIsoLevel())
					isoLevel = moi.getLevelId();
			}
			
			title = moi.getName();
			markerPoint = moi.getReference();
			
			// For a geometry reference the URL point is rebuilt from the object's x/y and level,
			// or set to null if there is no x/y; any other reference is used for both the marker
			// and the URL.
			if(markerPoint instanceof GeomReference)
			{
				float[] xy = moi.getXY();
				int lid = moi.getLevelId();
				
				if(xy != null)
					urlPoint = new MapPoint(xy[0], xy[1], lid);
				else
					urlPoint = null;
			}
			else
				urlPoint = markerPoint;
		}
		
		public void setPoint(MapPoint point)
		{
			throw new RuntimeException("Not implemented");
		}
		
		public void setPoint(MLatLonPoint point)
		{
			throw new RuntimeException("Not implemented");
		}
		
		public void clear()
		{
		}
		
	}
}
