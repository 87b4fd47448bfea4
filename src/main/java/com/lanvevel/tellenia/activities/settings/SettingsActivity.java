/*
 * Builds the settings screen over a map. Each option row opens either another settings activity or
 * a dialog listing choices, and each choice is written to shared preferences and echoed in the
 * row's label. onResume rebuilds every label and listener from the stored values. The window-focus
 * callback lays the scrolling content over the map and centers the map on the last known location.
 * Choice lists are kept as parallel arrays of stored values and display strings, so a position in
 * one names the same entry in the other.
 */
package com.lanvevel.tellenia.activities.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.activities.map.MyMap;

import java.util.Arrays;

public class SettingsActivity extends BaseMapActivity {

	private MyMap mapview;
	
	/**
	 * The anonymous listeners below use this reference because inside them this would mean the
	 * listener itself.
	 */
	private SettingsActivity context = this;
	/**
	 * Millisecond values parallel to intervals_display, sorted ascending as the binary search in
	 * initUI needs, e.g. 300000 pairs with "5 mins".
	 */
	private int[] intervals = {5000, 30000, 60000, 300000, 900000, 1800000, 3600000};
	private String[] intervals_display = {"5 secs", "30 secs", "1 min", "5 mins", "15 mins", "30 mins", "1 hour"};
	/**
	 * Replaced in initUI, before any use, by a list that depends on whether Facebook is enabled.
	 */
	private String[] place_networks = {"Facebook", "Foursquare"};
	/**
	 * Meters parallel to radius_display, sorted ascending for the binary search; 0 is shown as
	 * "off".
	 */
	private int[] radius_meter = {0,10,50,100,200};
	private String[] radius_display = {
			"off","10m","50m","100m","200m",
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings);
        
        mapview = (MyMap) findViewById(R.id.mapview);
    }

    @Override
    public void onResume() {
    	// Runs initUI on every resume, so labels are read again from preferences when the user
    	// comes back from a sub-settings screen.
    	super.onResume();
    	
    	// initialise UI
    	initUI();
    }
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		ScrollView main = (ScrollView) findViewById(R.id.main);
		LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A negative top margin equal to the map height lifts the scroll view over the map; done
		// here since the map height is zero until layout has run.
		main_params.setMargins(0, 0 - mapview.getHeight(), 0, 0);
		
		main.setLayoutParams(main_params);
		
		// center map on location
		if (BaseActivity.latestLocation != null) {
			MapController map_controller = mapview.getController();
			// Converts degrees to the integer microdegrees GeoPoint takes, e.g. -3.19 becomes
			// -3190000.
			GeoPoint center = new GeoPoint(
					(int)(BaseActivity.latestLocation.getLatitude() * 1E6), 
					(int)(BaseActivity.latestLocation.getLongitude() * 1E6));
			map_controller.setCenter(center);
			map_controller.setZoom(18);
		}
	}
	
	/**
	 * Raw ArrayAdapter use triggers the unchecked warnings this suppresses.
	 */
	@SuppressWarnings("unchecked")
	private void initUI() {

			LinearLayout opt_autocheckin = (LinearLayout) findViewById(R.id.opt_autocheckin);
			opt_autocheckin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent settings_intent = new Intent(context, SettingsAutoCheckinActivity.class);
					// Coordinates go along only when a location fix exists, and the autocheckin
					// messenger only when one has been set.
					if (BaseActivity.latestLocation != null) {						
						settings_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
						settings_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
					}
					if (BaseActivity.autocheckinMessenger != null) {						
						settings_intent.putExtra("autocheckinMessenger", BaseActivity.autocheckinMessenger);
					}
					// Request code 0 is shared by every sub-settings screen started here.
					context.startActivityForResult(settings_intent, 0);
				}
			});

			LinearLayout opt_tracking = (LinearLayout) findViewById(R.id.opt_tracking);
			opt_tracking.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent settings_intent = new Intent(context, SettingsTrackingActivity.class);
					if (BaseActivity.latestLocation != null) {						
						settings_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
						settings_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
					}
					context.startActivityForResult(settings_intent, 0);
				}
			});

			final TextView lbl_checkin_reload_interval = (TextView) findViewById(R.id.lbl_checkin_reload_interval);
			LinearLayout opt_checkin_reload_interval = (LinearLayout) findViewById(R.id.opt_checkin_reload_interval);
			final int checkin_reload_interval = preferences.getInt("checkinReloadInterval", 5000);
			// Finds the stored value's slot in the sorted intervals so the matching label can be
			// shown; the default 5000 gives index 0, "5 secs".
			int index = Arrays.binarySearch(intervals, checkin_reload_interval);
			lbl_checkin_reload_interval.setText(intervals_display[index]);
			opt_checkin_reload_interval.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ListView category_menu = new ListView(context);
					final Dialog dialog = new Dialog(context);
			            
					dialog.setContentView(category_menu);
					dialog.setTitle("Map Refresh Interval");
					category_menu.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, intervals_display));
					category_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Store interval
							SharedPreferences.Editor edit = preferences.edit();
							// Stores the milliseconds, not the position, so the label is found
							// again by value on the next resume.
							edit.putInt("checkinReloadInterval", intervals[position]);
							// commit writes synchronously before the dialog closes.
							edit.commit();
							
							lbl_checkin_reload_interval.setText(intervals_display[position]);
							// A new ListView and Dialog are built on each click, so closing this
							// one leaves nothing to reuse.
							dialog.cancel();
						}
					});
					dialog.show();
				}
			});
			
			// maptype
			final TextView lbl_maptype = (TextView) findViewById(R.id.lbl_maptype);
			LinearLayout opt_maptype = (LinearLayout) findViewById(R.id.opt_maptype);
			// The preference holds a MapType ordinal, defaulting to Satellite's, and is used
			// directly as an index into values().
			int maptype = preferences.getInt("mapType", BaseActivity.MapType.Satellite.ordinal());
			final BaseActivity.MapType[] available_maptypes = BaseActivity.MapType.values();
			final String[] maptypes = new String[available_maptypes.length];
			for (int i = 0; i < available_maptypes.length; i++) {
				maptypes[i] = available_maptypes[i].name();
			}
			// The label uses the enum's name, the same string the choice list shows.
			lbl_maptype.setText(available_maptypes[maptype].name());
			opt_maptype.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ListView category_menu = new ListView(context);
					final Dialog dialog = new Dialog(context);
			            
					dialog.setContentView(category_menu);
					dialog.setTitle(R.string.map_type);
					category_menu.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, maptypes));
					category_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Store maptype
							SharedPreferences.Editor edit = preferences.edit();
							edit.putInt("mapType", available_maptypes[position].ordinal());
							edit.commit();
							lbl_maptype.setText(maptypes[position]);
							
							// Only the map type whose ordinal is 1 turns on satellite view; every
							// other type turns it off, and the change takes effect immediately
							// without waiting for a resume.
							mapview.setSatellite(available_maptypes[position].ordinal() == 1);
							
							dialog.cancel();
						}
					});
					dialog.show();
				}
			});
			
			LinearLayout opt_profile = (LinearLayout) findViewById(R.id.opt_profile);
			opt_profile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent profile_intent = new Intent(context, SettingsProfileActivity.class);
					if (BaseActivity.latestLocation != null) {						
						profile_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
						profile_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
					}
					context.startActivityForResult(profile_intent, 0);
				}
			});

			final boolean fb_enabled = BaseActivity.db.networkEnabled("facebook");
			LinearLayout opt_placenetwork = (LinearLayout) findViewById(R.id.opt_placenetwork);
			final TextView lbl_placenetwork = (TextView) findViewById(R.id.lbl_placenetwork);
			// The default and the list order both depend on Facebook being enabled: with it, the
			// list is Foursquare then Facebook and the default 1 picks Facebook; without it, only
			// Foursquare remains.
			int placenetwork = preferences.getInt("placeNetwork", fb_enabled ? 1 : 0);
			place_networks = fb_enabled ? new String[] {"Foursquare", "Facebook"} : new String[] {"Foursquare"};
			// A stored index past the current list, such as 1 saved while Facebook was enabled,
			// falls back to 0, Foursquare.
			if (placenetwork > place_networks.length - 1) {
				placenetwork = 0;
			}
			lbl_placenetwork.setText(place_networks[placenetwork]);
			opt_placenetwork.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ListView category_menu = new ListView(context);
					final Dialog dialog = new Dialog(context);
			            
					dialog.setContentView(category_menu);
					dialog.setTitle("Location Search");
					// Reads the field at click time, so the list shown is the one built in this
					// initUI run.
					category_menu.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, place_networks));
					category_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Store place network
							SharedPreferences.Editor edit = preferences.edit();
							// Stores the list position, whose meaning follows the list order
							// chosen above.
							edit.putInt("placeNetwork", position);
							edit.commit();
							
							lbl_placenetwork.setText(place_networks[position]);
							dialog.cancel();
						}
					});
					dialog.show();
				}
			});
			
			
			LinearLayout opt_about = (LinearLayout) findViewById(R.id.opt_about);
			opt_about.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(context);
			            
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// Shows the same layout SettingsAbout uses, here in a dialog without a title
					// bar.
					dialog.setContentView(R.layout.settings_about);
					dialog.show();
				}
			});
			
			LinearLayout opt_help = (LinearLayout) findViewById(R.id.opt_help);
			opt_help.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(context);
			            
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.settings_help);
					dialog.show();
				}
			});
			
			//Adwhere Radius
			final TextView tvAdsRadius = (TextView) findViewById(R.id.textViewAdsRadius);
			// The default of 200 meters maps through the sorted radius_meter to index 4, "200m".
			int current_radius = preferences.getInt("adwhere_radius", 200);
			index = Arrays.binarySearch(radius_meter, current_radius);
			tvAdsRadius.setText(radius_display[index]);
			LinearLayout opt_radius = (LinearLayout) findViewById(R.id.opt_ads_radius);
			opt_radius.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ListView category_menu = new ListView(context);
					final Dialog dialog = new Dialog(context);

					dialog.setContentView(category_menu);
					dialog.setTitle("Adwhere Radius");
					category_menu.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, radius_display));
					category_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Store radius
							SharedPreferences.Editor edit = preferences.edit();
							// Stores meters, and commit runs on the editor returned by putInt.
							edit.putInt("adwhere_radius", radius_meter[position]).commit();

							tvAdsRadius.setText(radius_display[position]);
							dialog.cancel();
						}
					});
					dialog.show();
				}
			});
	
	}

	@Override
	public void onPause() {
		// Only defers to the base class; nothing here is saved on pause.
		super.onPause();
		
	}

}
