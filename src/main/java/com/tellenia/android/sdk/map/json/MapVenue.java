/*
 * Holds everything parsed for one building floor: its identity, floor list, perimeter with
 * bounding box, centroid, and lists of icons, corridors and blocks. The lists start empty, and the
 * setters replace them wholesale by storing the caller's list references.
 */
package com.tellenia.android.sdk.map.json;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

public class MapVenue {
	/**
	 * Empty until getIndex is called, which sets it to "buildingId:floor".
	 */
	public String index;
	public String name;
	public int buildingId;
	public int floor;
	public HashMap<Integer, String> hashFloors;
	public ArrayList<Integer> arrayFloors;
	/**
	 * Filled only by setFloorList, in the reverse of arrayFloors order.
	 */
	public ArrayList<FloorInfo> arrayFloorInfo;
	public ArrayList<GeoPoint> perimeter;
	public GeoPoint gpNW;
	public GeoPoint gpSE;
	public GeoPoint centroid;
	public ArrayList<Icon> icons;
	public ArrayList<Corridor> corridors;
	public ArrayList<BasicBlock> halls;
	public ArrayList<BasicBlock> voids;
	public ArrayList<BasicBlock> rooms;
	public ArrayList<BasicBlock> passages;
	public ArrayList<ArrayList<GeoPoint>> perimeters;
	
	public int communityId;	
	public boolean isBradeto;
			
	public MapVenue() {
		index="";
		name = "";
		buildingId = 0;
		floor = 0;
		hashFloors = new HashMap<Integer, String>();
		arrayFloors = new ArrayList<Integer>();
		arrayFloorInfo = new ArrayList<FloorInfo>();
		perimeter = new ArrayList<GeoPoint>();
		icons = new ArrayList<Icon>();
		corridors = new ArrayList<Corridor>();
		halls = new ArrayList<BasicBlock>();
		voids = new ArrayList<BasicBlock>();
		rooms = new ArrayList<BasicBlock>();
		passages = new ArrayList<BasicBlock>();
		
		isBradeto=false;
		communityId=0;
		perimeters=new ArrayList<ArrayList<GeoPoint>>(); 
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setBuildingId(int buildingId) {
		this.buildingId = buildingId;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	/**
	 * Walks the list from its end, so JSON floors [B1,-1],[1F,1],[2F,2] give FloorInfo indices 2,
	 * 1, -1. arrayFloorInfo is appended to and never cleared, so a second call adds another full
	 * set. An index missing from hash gets a null display.
	 */
	public void setFloorList(HashMap<Integer, String> hash, ArrayList<Integer> arr) {
		hashFloors=hash;
		arrayFloors=arr;
		
		String display;		
		for (ListIterator<Integer> iter = arrayFloors.listIterator(arrayFloors.size()); iter.hasPrevious();) {
		    int n=iter.previous();
		    display=hashFloors.get(n);
			FloorInfo fi=new FloorInfo(n , display);		    
			arrayFloorInfo.add(fi);
		}		
	}

	public void setCentroid(GeoPoint centroid) {
		this.centroid = centroid;
	}

	public void setPerimeter(ArrayList<GeoPoint> perimeter) {
		this.perimeter = perimeter;
	}

	public void setIcons(ArrayList<Icon> icons) {
		this.icons = icons;
	}

	public void setCorridors(ArrayList<Corridor> corridors) {
		this.corridors = corridors;
	}

	public void setHalls(ArrayList<BasicBlock> halls) {
		this.halls = halls;
	}

	public void setVoids(ArrayList<BasicBlock> voids) {
		this.voids = voids;
	}

	public void setRooms(ArrayList<BasicBlock> rooms) {
		this.rooms = rooms;
	}

	public void setPassages(ArrayList<BasicBlock> passages) {
		this.passages = passages;
	}
	
	/**
	 * Rebuilds the key from the current fields on each call, so it follows later changes to
	 * buildingId or floor.
	 */
	public String getIndex(){
		index=Integer.toString(buildingId)+":"+Integer.toString(floor);
		return index;
	}
}
