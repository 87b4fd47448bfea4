package com.tellenia.android.sdk.adwhere;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class AdwhereZone{
	//Variables que representan el Id, el nombre, la latitud, la longitud, la dirección, el tipo, la ciudad
	public String id;
	public String name;
	public double lat;
	public double lng;
	public String address;
	public String type;
	public String city;
	public String web;
	public String logo;
	public String description;
	public GeoPoint geoPoint;
	
	//Array de Anuncios que hay en una zona
	public ArrayList<AdwhereAd> ads = null;
		
	public AdwhereZone(String id, String name, double lat, double lng, String address, 
			String type, String city, String web, String description, String logo, ArrayList<AdwhereAd> ads){
		this.id = id;
		this.name = name;
		this.lat = lat;	
		this.lng = lng;
		this.address = address;
		this.type = type;
		this.city = city;
		this.web = web;
		this.description = description;
		this.logo = logo;
		this.ads = ads;
		
		// GeoPoint takes integer microdegrees, e.g. 1.5 becomes 1500000. The cast truncates toward
		// zero, dropping anything finer than a microdegree.
		geoPoint = new GeoPoint((int)(1e6 * lat), (int)(1e6 * lng));
	}
}
