/*
 * Plain data holder for one map area parsed from venue JSON: its name, outline points, centroid,
 * icon, draw flags and a bounding box.
 */
package com.tellenia.android.sdk.map.json;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class BasicBlock {//series of Hall, Rooms, Passages.
	public int id;
	public String name;
	public String description;
	public GeoPoint centroid;
	public ArrayList<GeoPoint> boundary;
	public Icon icon;
	public int priority;
	public int boxed;
	/**
	 * Stored in radians because MapDataParser converts the JSON degrees, so 90 becomes about
	 * 1.5708.
	 */
	public double angle;//rotation
	
	public int zIndex;
	
	public boolean isIconAvailable;
	public boolean toDraw;
	public GeoPoint gpNW;
	public GeoPoint gpSE;
	
	public BasicBlock(){
		id=0;
		name="";
		description="";
		boundary=new ArrayList<GeoPoint>();
		icon=new Icon();
		priority=1;
		boxed=100;
		angle=0;
		
		zIndex=0;
		toDraw=true;
		isIconAvailable=false;
	}
}
