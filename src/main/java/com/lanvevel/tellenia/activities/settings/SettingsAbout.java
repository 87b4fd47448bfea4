/*
 * Shows the about layout with a map behind it and, once the window has focus, shifts the main
 * content up over the map and centers the map on the last known location. onCreate keeps the map
 * view so the focus callback can read its height.
 */
package com.lanvevel.tellenia.activities.settings;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.activities.map.MyMap;

public class SettingsAbout extends BaseMapActivity {
	
	private MyMap mapview;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings_about);
        
        mapview = (MyMap) findViewById(R.id.mapview);
    }

    @Override
    public void onResume() {
    	super.onResume();
    }
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		LinearLayout main = (LinearLayout) findViewById(R.id.main);
		LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A negative top margin equal to the map height pulls the content up to overlay the map;
		// the height is read here because it stays zero until layout has run.
		main_params.setMargins(0, 0 - mapview.getHeight(), 0, 0);
		
		main.setLayoutParams(main_params);
		
		// center map on location
		if (BaseActivity.latestLocation != null) {
			MapController map_controller = mapview.getController();
			// GeoPoint takes integer microdegrees, so a latitude of 55.95 becomes 55950000.
			GeoPoint center = new GeoPoint(
					(int)(BaseActivity.latestLocation.getLatitude() * 1E6), 
					(int)(BaseActivity.latestLocation.getLongitude() * 1E6));
			map_controller.setCenter(center);
			map_controller.setZoom(18);
		}
	}

}
