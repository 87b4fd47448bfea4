/*
 * Turns the map JSON returned by the venue server into MapVenue objects. parseLevel3 walks the
 * top-level "list" array and fills one MapVenue per entry. It hands icons, corridors and the four
 * block kinds (halls, passages, holes, rooms) to helpers that each return a list, never null.
 * Coordinates arrive as [longitude, latitude] pairs and are multiplied by 1E6 and truncated to the
 * integer microdegrees GeoPoint takes. Parsing is lenient: each missing or malformed key is
 * printed and skipped, leaving that object's constructor default in place.
 */
package com.tellenia.android.sdk.map.json;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDataParser {

	/**
	 * Returns an empty list for null input, unparseable JSON or a missing "list" key.
	 */
	public static ArrayList<MapVenue> parseLevel3(String jsonStr) { 
		ArrayList<MapVenue> mapVenueList=new ArrayList<MapVenue>(); 

		if (jsonStr==null){
			return mapVenueList;
		}
		else{
			JSONObject jsonobject = null;
			try {
				jsonobject = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonobject==null){
				return mapVenueList;
			}
			
			JSONArray jsonVenueList=null;		
			try {
				jsonVenueList = jsonobject.getJSONArray("list");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(jsonVenueList==null){
				return mapVenueList;
			}
			
			for (int i=0;i<jsonVenueList.length();i++){
				
				MapVenue mapVenue=new MapVenue();
				JSONObject jsonVenue=null;
				try {
					// Building, name, floor, floors and perimeter share one try block, so the
					// first failure skips the rest of them, but the venue is still added below.
					jsonVenue=jsonVenueList.getJSONObject(i);

					int buildingId=jsonVenue.getInt("building");
					mapVenue.setBuildingId(buildingId);

					String name=jsonVenue.getString("name");		
					mapVenue.setName(name);

					int floor=jsonVenue.getInt("floor");
					mapVenue.setFloor(floor);
					
					// Called for its side effect: it stores "building:floor" in index, for example
					// "12:3" for building 12, floor 3.
					mapVenue.getIndex();

					JSONArray jsonFloorList=null;
					jsonFloorList=jsonVenue.getJSONArray("floors");
					HashMap<Integer, String> hashFloors=new HashMap<Integer, String>();
					ArrayList<Integer> arrayFloors=new ArrayList<Integer>();
					for (int n=0;n<jsonFloorList.length();n++){								
						// Each floor entry is [label, index]. The map gets index to label and the
						// list keeps JSON order. A repeated index keeps the last label in the map
						// but appears twice in the list.
						hashFloors.put(jsonFloorList.getJSONArray(n).getInt(1), jsonFloorList.getJSONArray(n).getString(0));
						arrayFloors.add(jsonFloorList.getJSONArray(n).getInt(1));
					}
					mapVenue.setFloorList(hashFloors, arrayFloors);

					ArrayList<GeoPoint> perimeter=new ArrayList<GeoPoint>();
					double latCentroid, lngCentroid;
					int contentMaxLat=0;
					int contentMinLat=0;
					int contentMaxLng=0;
					int contentMinLng=0;
					JSONArray jsonPerimeter=jsonVenue.getJSONArray("perimeter");
					for (int n=0;n<jsonPerimeter.length();n++){								
						// Point order is [lng, lat]; the int cast truncates, so 37.5012345 degrees
						// becomes 37501234.
						latCentroid=jsonPerimeter.getJSONArray(n).getDouble(1) * 1E6 ;
						lngCentroid=jsonPerimeter.getJSONArray(n).getDouble(0) * 1E6 ;
						perimeter.add(new GeoPoint((int)latCentroid, (int)lngCentroid));

						// Zero means not yet set, so the first point sets all four extremes and
						// later points only widen them.
						if (contentMaxLat==0 || latCentroid>contentMaxLat){
							contentMaxLat=(int)latCentroid;
						}
						if (contentMinLat==0 || latCentroid<contentMinLat){
							contentMinLat=(int)latCentroid;
						}
						if (contentMaxLng==0 || lngCentroid>contentMaxLng){
							contentMaxLng=(int)lngCentroid;
						}
						if (contentMinLng==0 || lngCentroid<contentMinLng){
							contentMinLng=(int)lngCentroid;
						}
					}
					mapVenue.setPerimeter(perimeter);
					
					// The NW corner pairs maximum latitude with minimum longitude, and the SE
					// corner pairs minimum latitude with maximum longitude.
					mapVenue.gpNW=new GeoPoint(contentMaxLat, contentMinLng);
					mapVenue.gpSE=new GeoPoint(contentMinLat, contentMaxLng);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				GeoPoint centroid;
				try {
					// The centroid is read in its own try block, so it is still set when the
					// perimeter block failed.
					double latCentroid=jsonVenue.getJSONArray("centroid").getDouble(1);
					double lngCentroid=jsonVenue.getJSONArray("centroid").getDouble(0);
					centroid =new GeoPoint((int)(latCentroid * 1E6), (int)(lngCentroid * 1E6));
					mapVenue.setCentroid(centroid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				

				ArrayList<Icon> icons=null;
				try {
					// A missing "icons" key throws before getIcons runs, which leaves the
					// constructor's empty list.
					icons = getIcons(jsonVenue.getJSONArray("icons"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (icons!=null){
					mapVenue.setIcons(icons);
				}

				ArrayList<Corridor> corridors=null;
				try {
					corridors = getCorridors(jsonVenue.getJSONArray("corridors"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (corridors!=null){
					mapVenue.setCorridors(corridors);
				}

				ArrayList<BasicBlock> halls=null;
				try {
					halls=getBlocks(jsonVenue.getJSONArray("halls"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (halls!=null){
					mapVenue.setHalls(halls);
				}

				ArrayList<BasicBlock> passages=null;
				try {
					passages=getBlocks(jsonVenue.getJSONArray("passages"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (passages!=null){
					mapVenue.setPassages(passages);
				}

				ArrayList<BasicBlock> voids=null;
				try {
					// The JSON "holes" array is stored as the venue's voids.
					voids=getBlocks(jsonVenue.getJSONArray("holes"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (voids!=null){
					mapVenue.setVoids(voids);
				}

				ArrayList<BasicBlock> rooms=null;
				try {
					rooms=getBlocks(jsonVenue.getJSONArray("rooms"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (rooms!=null){
					mapVenue.setRooms(rooms);
				}

				mapVenueList.add(mapVenue);
			}// end of for
		}
		return mapVenueList;
	}


	/**
	 * Elements that are not JSON objects are skipped. Every other element yields a block, however
	 * few of its fields parsed.
	 */
	private static ArrayList<BasicBlock>getBlocks(JSONArray jArray){
		JSONObject jBlock=null;
		ArrayList<BasicBlock> blocks=new ArrayList<BasicBlock>();
		
		if (jArray!=null){		
			for (int n=0;n<jArray.length();n++){
				try {					
					jBlock=jArray.getJSONObject(n);
					BasicBlock bb=get1Block(jBlock);
					blocks.add(bb);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return blocks;
	}
	
	/**
	 * Every field is read independently, so a missing key only leaves that one field at its
	 * BasicBlock default.
	 */
	private static BasicBlock get1Block(JSONObject jObject){
		BasicBlock block=new BasicBlock();
		double angle_degree;
		if (jObject!=null){
			try {
				block.name=jObject.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				block.description=jObject.getString("descriptio");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				block.priority=jObject.getInt("priority");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				block.boxed=jObject.getInt("boxed");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				angle_degree=jObject.getDouble("angle");
				// Degrees to radians, so 180 gives π.
				block.angle=(Math.PI * angle_degree)/180.0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// The "icons" value is taken as a single type string, and isIconAvailable becomes
				// true only when that read succeeds.
				block.icon.type=jObject.getString("icons");
				block.isIconAvailable=true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			GeoPoint centroid;
			try {
				double latCentroid=jObject.getJSONArray("centroid").getDouble(1);
				double lngCentroid=jObject.getJSONArray("centroid").getDouble(0);
				centroid =new GeoPoint((int)(latCentroid * 1E6), (int)(lngCentroid * 1E6));
				block.centroid=centroid;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ArrayList<GeoPoint> boundary=new ArrayList<GeoPoint>();
			JSONArray jsonBoundary;
			int contentMaxLat=0;
			int contentMinLat=0;
			int contentMaxLng=0;
			int contentMinLng=0;
			try {
				// If "boundaries" is missing or any point fails, boundary keeps its default empty
				// list and gpNW and gpSE stay null.
				jsonBoundary = jObject.getJSONArray("boundaries");
				for (int i=0;i<jsonBoundary.length();i++){
					int latCentroid=(int)(jsonBoundary.getJSONArray(i).getDouble(1) * 1E6) ;
					int lngCentroid=(int)(jsonBoundary.getJSONArray(i).getDouble(0) * 1E6) ;
					boundary.add(new GeoPoint(latCentroid, lngCentroid));

					if (contentMaxLat==0 || latCentroid>contentMaxLat){
						contentMaxLat=latCentroid;
					}
					if (contentMinLat==0 || latCentroid<contentMinLat){
						contentMinLat=latCentroid;
					}
					if (contentMaxLng==0 || lngCentroid>contentMaxLng){
						contentMaxLng=lngCentroid;
					}
					if (contentMinLng==0 || lngCentroid<contentMinLng){
						contentMinLng=lngCentroid;
					}
				}
				block.boundary=boundary;
				block.gpNW=new GeoPoint(contentMaxLat, contentMinLng);
				block.gpSE=new GeoPoint(contentMinLat, contentMaxLng);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return block;
	}
	
	/**
	 * Each icon is an array [lng, lat, type, name, description]. An icon is added even when parts
	 * fail: a bad coordinate leaves geoPoint null, and if the element is not an array only toDraw
	 * is set.
	 */
	private static ArrayList<Icon> getIcons(JSONArray jArray){
		ArrayList<Icon> icons=new ArrayList<Icon>();
		if (jArray!=null){		
			for (int n=0;n<jArray.length();n++){
				Icon icon=new Icon();
				JSONArray jIcon=null;
				try {
					jIcon=jArray.getJSONArray(n);
					double latCentroid, lngCentroid;
					latCentroid=jIcon.getDouble(1);
					lngCentroid=jIcon.getDouble(0);
					icon.geoPoint=new GeoPoint((int) (latCentroid * 1E6) , (int) (lngCentroid * 1E6) );										
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (jIcon!=null){
					try {
						icon.type=jIcon.getString(2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						icon.name=jIcon.getString(3);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						icon.description=jIcon.getString(4);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				icons.add(icon);
			}
		}
		return icons;
	}
	
	/**
	 * Unlike icons, a corridor is added only when its object and every boundary point parse;
	 * otherwise it is dropped entirely.
	 */
	private static ArrayList<Corridor> getCorridors(JSONArray jArray){
		ArrayList<Corridor> corridors=new ArrayList<Corridor>();
		if (jArray!=null){		
			for (int n=0;n<jArray.length();n++){
				Corridor corridor=new Corridor();
				JSONObject jCorridor;
				try {
					jCorridor=jArray.getJSONObject(n);
					ArrayList<GeoPoint>boundary=new ArrayList<GeoPoint>();
					JSONArray jsonBoundary = jCorridor.getJSONArray("boundaries");
					for (int i=0;i<jsonBoundary.length();i++){
						double latCentroid, lngCentroid;
						latCentroid=jsonBoundary.getJSONArray(i).getDouble(1);
						lngCentroid=jsonBoundary.getJSONArray(i).getDouble(0);
						boundary.add(new GeoPoint((int) (latCentroid * 1E6) , (int) (lngCentroid * 1E6) ));										
					}
					corridor.boundary=boundary;
					corridors.add(corridor);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}
		return corridors;
	}
	
}
