package com.bradeto.mapapi.location;

import android.location.Location;

import com.bradeto.mapapi.standard.BradetoLocationManager;

/**
 * Supplies the user's location to a BradetoLocationManager. The application implements it and
 * reports each fix through BradetoLocationManager.onLocationChanged.
 */
public interface MLocationProvider
{
	void setLocationManager(BradetoLocationManager locationManager);

	Location getLastKnownLocation();

	/** The manager needs fixes from now on. */
	void gpsListenerActivated();

	/** The manager needs no more fixes; disableGps is true when location was turned off, not just the map view closed. */
	void gpsListenerDeactivated(boolean disableGps);
}
