/*
 * Offers three ways to invite people (network friends, email or SMS), each opening its own
 * activity for the choice made. Every option passes the last known position from the shared static
 * BaseActivity.latestLocation as latitude and longitude extras when one exists. Once the window
 * has focus and the layout is measured, the content is pulled up over the map and the map is
 * centred on that same position.
 */
package com.lanvevel.tellenia.activities.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;

public class InviteActivity extends BaseMapActivity {
	/**
	 * Activity context
	 */
	private InviteActivity context = this;
	
	/**
	 * The layout must be set before initUI, since initUI finds its option rows by id and would get
	 * null views otherwise.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Run the onCreate of the super class
        super.onCreate(savedInstanceState);
        
        // Set the screen to display the invite view
        setContentView(R.layout.invite);

        initUI();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Runs on focus gain and loss alike; by now the map has been measured, whereas in onCreate
		// its height would still be zero.
		final MapView mapview = (MapView) findViewById(R.id.mapview);
        final ScrollView main = (ScrollView) findViewById(R.id.main);
        
        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A negative top margin equal to the map height lifts the scroll view over the map; for a
		// map 300 px tall the margin is -300.
		main_params.setMargins(0, 0 - mapview.getHeight(), 0, 0);
		main.setLayoutParams(main_params);
		
		if (BaseActivity.latestLocation != null) {
			MapController map_controller = mapview.getController();
			// GeoPoint takes whole microdegrees: a latitude of 55.9533 becomes 55953300, with the
			// cast truncating toward zero.
			GeoPoint center = new GeoPoint((int)(BaseActivity.latestLocation.getLatitude() * 1E6), (int)(BaseActivity.latestLocation.getLongitude() * 1E6));
			map_controller.setCenter(center);
			map_controller.setZoom(18);
		}		
	}

	/**
	 * Initialise the UI
	 */
	private void initUI() {
		// UI elements
        LinearLayout opt_network = (LinearLayout)findViewById(R.id.opt_networkfriends);
        LinearLayout opt_email = (LinearLayout)findViewById(R.id.opt_email);
        LinearLayout opt_sms = (LinearLayout)findViewById(R.id.opt_sms);
        				
		opt_network.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent invite_intent = new Intent(context, InviteNetworksActivity.class);
				
				// Without a known position the extras are simply absent, so the started activity
				// must cope without them; the email and SMS listeners below follow the same rule.
				if (BaseActivity.latestLocation != null) {
					invite_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
						invite_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
				}
				
				context.startActivityForResult(invite_intent, 0);				
			}
		});
		
		opt_email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent invite_intent = new Intent(context, InviteEmailActivity.class);
				
				if (BaseActivity.latestLocation != null) {
						invite_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
						invite_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
				}
				
				context.startActivityForResult(invite_intent, 0);				
			}
		});
		
		opt_sms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent invite_intent = new Intent(context, InviteSMSActivity.class);
				
				if (BaseActivity.latestLocation != null) {
						invite_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
						invite_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
				}
				
				context.startActivityForResult(invite_intent, 0);				
			}
		});
	}
}
