/*
 * Shows the user's position as a marker on the map and can rotate the map to follow the device
 * compass. The constructor builds the location layer. connect then builds the marker from the
 * manager's view region and map data and registers as a map view listener, and setLocationProvider
 * links a provider whose fixes arrive through onLocationChanged. enableLocation and enableCompass
 * only record the request while no map view is set, and setMapView starts or stops the provider,
 * layer and sensor listener to match. The enabled flags survive map view changes, while
 * markerAdded and compassListenerActive track what is currently registered.
 */
package com.bradeto.mapapi.standard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.bradeto.mapapi.MapViewListener;
import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.MLatLonPoint;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.data.PointReference;
import com.bradeto.mapapi.location.MLocationProvider;
import com.bradeto.mapapi.render.MapViewRegion;
import com.bradeto.mapapi.render.BradetoMapView;

public class BradetoLocationManager implements SensorEventListener, MapViewListener
{
	private static final String LOCATION_ICON_NAME = "TrackingDot";
	private static final String LOCATION_LAYER_TITLE = "User Location";
	public static final String LOCATION_LAYER_NAME = "MIC_LOC";
	
	private Context context;
	private BradetoManager bradetoManager;
	private BradetoMapView mapView;
	private MLocationProvider locationProvider;

    private AnnotationLayer locationLayer;
    private MarkerOverlay locationMarkerOverlay;
    /**
     * True while locationMarkerOverlay is inside locationLayer; it decides whether
     * onLocationChanged adds the overlay or updates it.
     */
    private boolean markerAdded = false;
    private LocationMarker locationMarker;
    /**
     * Kept so a value set before connect is applied to the marker that connect creates.
     */
    private boolean showError = true;

    /**
     * Records the request, not the live state: it stays true while the map view is null so that
     * setMapView can reactivate location later.
     */
    private boolean locationEnabled = false;
    
    private boolean compassEnabled = false;
    /**
     * Whether the sensor listener is actually registered, as opposed to compassEnabled which is
     * the request; it stops the listener being registered or unregistered twice.
     */
    private boolean compassListenerActive = false;


	public BradetoLocationManager(Context context)
	{
		if(context == null)
			throw new IllegalArgumentException("Context cannot be NULL");
		
	    // Only the application context is kept; it is used here just to look up the window and
	    // sensor services.
	    this.context = context.getApplicationContext();
        
	    // Created once and reused: activateLocation adds it to the map data and deactivateLocation
	    // removes it again.
	    locationLayer = new AnnotationLayer(LOCATION_LAYER_NAME,LOCATION_LAYER_TITLE, true, true);
	}
	
	public void connect(BradetoManager bradetoManager)
	{

        this.bradetoManager = bradetoManager;

        // connect must run before any location update, because onLocationChanged uses this overlay
        // and the marker built below.
        locationMarkerOverlay = new MarkerOverlay();

        MapViewRegion viewRegion = bradetoManager.getViewRegion();
        MapData mapData = bradetoManager.getMapData();
        locationMarker = new LocationMarker(viewRegion, mapData);
        locationMarker.showErrorRadius(showError);

        locationMarkerOverlay.setImageCustom(locationMarker);
        
        bradetoManager.addMapViewListener(this);
	}
	
	public void disconnect(BradetoManager bradetoManager)
	{
		// Disabling runs before bradetoManager is cleared so that deactivateLocation can still
		// remove the layer from the map data.
		disableLocation();
		disableCompass();

		bradetoManager.removeMapViewListener(this);
		
		this.bradetoManager = null;
	}
	



	public void showErrorRadius(boolean showError)
	{
	    this.showError = showError;
        if (locationMarker != null)
            locationMarker.showErrorRadius(showError);
	}


	
    public void setLocationProvider(MLocationProvider locationProvider)
	{
		this.locationProvider = locationProvider;
		// Links both ways so the provider can reach this manager; a null provider throws a
		// NullPointerException here.
		locationProvider.setLocationManager(this);
	}
	

	
	public synchronized void setMapView(BradetoMapView mapView)
	{
		this.mapView = mapView;
		//If there is a map view, reinitialize any services that need it
		if(mapView != null) {
			// The enabled flags outlive a null map view, so setting a new view restores whichever
			// services were requested.
			if(locationEnabled)
				activateLocation();
			if(compassEnabled)
				compassListenerActivated();
		}
		else //Clear any services that use the map
		{

			if(locationEnabled)
				deactivateLocation(false);
			
			if(compassEnabled) {
				compassListenerDeactivated(false);
				// Returns the map to angle 0 once the compass stops feeding it; this needs connect
				// to have been called, since bradetoManager is dereferenced.
				bradetoManager.getViewRegion().setAngleDegrees(0);
			}
		}
	}
	
	//This can be called by an application even if there is no map view
	public PointReference getCurrentLocation()
	{
		if(locationProvider != null)
		{
			// Gives null when no provider is set or the provider has no last fix.
			Location curr = locationProvider.getLastKnownLocation();
			if(curr != null)
				return new MLatLonPoint(curr.getLatitude(), curr.getLongitude(), 0, 0);
		}
		return null;
	}
	
	public void enableLocation()
	{

		if(!locationEnabled) {
			if(mapView != null)
				activateLocation();
			
			// Set even without a map view; setMapView performs the activation once a view arrives.
			locationEnabled = true;
		}
	}
	
	public void disableLocation()
	{

		if(locationEnabled) {
			deactivateLocation(true);
			
			locationEnabled = false;
		}
	}

	
	public boolean locationEnabled()
	{
		return locationEnabled;
	}
	
	public void enableCompass()
	{
		
		if(!compassEnabled) {
			compassEnabled = true;
			//We can add the listener right away if there is a map view
			//If not, wait until the map view is set
			if(mapView != null)
				compassListenerActivated();
		}
	}
	
	public void disableCompass()
	{
		
		if(compassEnabled)
		{
			compassEnabled = false;
			//Remove compass listener
			compassListenerDeactivated(true);
			//Set map back to default orientation
			if(bradetoManager != null)
				bradetoManager.getViewRegion().setAngleDegrees(0);
            if(mapView != null)
                mapView.redrawMap();
		}
	}
	
	public boolean compassEnabled()
	{
		return compassEnabled;
	}


    public void onLocationChanged(MLatLonPoint newLocation, float errorMeters) {

        // A null location removes the marker and resets markerAdded, so the next real fix adds it
        // again instead of updating it.
        if(newLocation == null) {
            locationLayer.removeAnnotation(locationMarkerOverlay);
            markerAdded = false;
        }

        else {
            // Fixes that arrive while location is disabled are dropped, not stored.
            if (locationEnabled) {
                //Update last position
                locationMarkerOverlay.setLocation(newLocation);
                locationMarker.setErrorRadiusMeters(errorMeters);
                //Set or update map marker
                if (!markerAdded) {
                    locationLayer.addAnnotation(locationMarkerOverlay);
                    markerAdded = true;
                } else {
                    locationLayer.updateAnnotation(locationMarkerOverlay);
                }
            }
        }
    }
    	   
    public void onAccuracyChanged (Sensor sensor, int accuracy)
    {
    }
	    
	

    public void onSensorChanged(SensorEvent event)
    {

        Log.d("GPS","sensorChanged ("+event.values[0]+", "+event.values[1]+", "+event.values[2]+")");
        // For the orientation sensor, values[0] is the azimuth in degrees.
        float angleDeg = event.values[0];
        if (compassListenerActive) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Maps the display's rotation constant to degrees; ROTATION_270 becomes -90 rather
            // than 270.
            int rotation = display.getOrientation();
            float screenAngleDeg = 0.0f;        // rotation == 0   Surface.ROTATION_0
            if (rotation == Surface.ROTATION_90)
                screenAngleDeg = 90.0f;
            else if (rotation == Surface.ROTATION_180)
                screenAngleDeg = 180.0f;
            else if (rotation == Surface.ROTATION_270)
                screenAngleDeg = -90.0f;

            MapViewRegion viewRegion = bradetoManager.getViewRegion();
            MapData mapData = bradetoManager.getMapData();
            Drawing drawing = mapData.getCurrentDrawing();
            // With no current drawing the map angle is left as it was.
            if (drawing != null) {
                float baseAngleDeg = (float) Math.toDegrees(drawing.getOffsetAngleRad());
                // Subtracting all three angles turns the map against screen rotation, drawing
                // offset and heading; for example rotation 90, offset 0 rad and azimuth 30 give
                // -90 - 0 - 30 = -120 degrees.
                viewRegion.setAngleDegrees(-screenAngleDeg - baseAngleDeg - angleDeg);
            }
        }
    }

    private void activateLocation()
    {
        // Without a provider nothing happens, so the layer is never added to the map.
        if(locationProvider != null)
        {
            locationProvider.gpsListenerActivated();

            MapData mapData = bradetoManager.getMapData();
            mapData.addLayer(locationLayer);
            locationLayer.show();
        }
    }

    private void deactivateLocation(boolean disableGps)
    {

        if(locationProvider != null)
        {
            locationProvider.gpsListenerDeactivated(disableGps);

            // bradetoManager may already be null here, for example when disableCompass or
            // setMapView runs after the manager was dropped.
            if(bradetoManager != null) {
                MapData mapData = bradetoManager.getMapData();
                mapData.removeLayer(locationLayer);
            }
        }
    }
	
	private void compassListenerActivated()
	{
		
		// The guard keeps repeated calls from setMapView and enableCompass from registering the
		// listener more than once.
		if(!compassListenerActive)
		{
			compassListenerActive = true;
			
			//Setup or refresh the sensor
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

		}

	}
	
	private void compassListenerDeactivated(boolean disabled)
	{

        if(compassListenerActive)
        {
            compassListenerActive = false;
         
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // Unregisters this listener from every sensor it was registered for.
            sm.unregisterListener(this);
         
        }
	}
}
