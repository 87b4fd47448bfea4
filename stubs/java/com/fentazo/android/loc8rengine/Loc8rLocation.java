package com.fentazo.android.loc8rengine;

/**
 * Stand-in for the Loc8r location engine's location value (com.fentazo.android.loc8rengine), which
 * can't be had: a position in degrees, as the app's LocationManager hands it to its callers.
 */
public class Loc8rLocation {

	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
