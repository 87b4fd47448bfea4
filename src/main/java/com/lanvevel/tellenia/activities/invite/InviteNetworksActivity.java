/*
 * Shows the user's friends on one social network at a time, with one tab per network that
 * BaseActivity.db reports as enabled, and lets each friend be invited. The ref field holds the
 * network of the current tab: it starts as the first enabled network and changes on tab switch.
 * Each change runs findFriends, which clears the table, requests the friend list for ref from the
 * server and fills rows once the reply arrives. Replies are matched against the ref they were
 * requested for, so a late reply for a tab left behind is discarded. Friendswhere friends are
 * invited by a prefilled email or SMS, and friends on other networks through a server POST, with
 * the button hidden while it is pending.
 */
package com.lanvevel.tellenia.activities.invite;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.lib.ServerRequest;

import java.util.HashMap;
import java.util.Iterator;

public class InviteNetworksActivity extends BaseMapActivity {
	private int type = 0;
	
	/**
	 * A reference to the current tabhost tab (network that we're dealing with)
	 */
	private String ref = null;
	
	/**
	 * The UI tabhost view.
	 */
	private TabHost tabhost;
	
	/**
	 * Order matters here: the TabHost must be set up before tabs are added, tabs must exist before
	 * ref is known, and the first load runs only after the change listener is attached.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Run the onCreate of the super class
        super.onCreate(savedInstanceState);
        
        // Set the screen to display the find friends view
        setContentView(R.layout.find_friends);
        
        // Set the tabhost
        tabhost = (TabHost)findViewById(R.id.my_tabhost);      

        // Setup the tabhost
        tabhost.setup();
        
        // Create tab for each type of freind
        if (BaseActivity.db.networkEnabled("facebook") == true) {
	        TabHost.TabSpec tab_facebook     = tabhost.newTabSpec("facebook");
	        tab_facebook.setIndicator("Facebook", getResources().getDrawable(R.drawable.checkin_network_facebook_colour));
	        // Every tab shares the same content view; what differs between tabs is only the ref
	        // used to fetch and tag friends.
	        tab_facebook.setContent(R.id.content);
	        tabhost.addTab(tab_facebook);
	        
	        // Set reference
	        if (ref == null) {
	        	// Only the first enabled network sets ref, in the order facebook, twitter,
	        	// friendswhere; with twitter and friendswhere enabled, ref starts as "twitter",
	        	// matching the tab the host selects first.
	        	ref = "facebook";
	        }
        }
        
        if (BaseActivity.db.networkEnabled("twitter") == true) {
	        TabHost.TabSpec tab_twitter      = tabhost.newTabSpec("twitter");
	        tab_twitter.setIndicator("Twitter", getResources().getDrawable(R.drawable.checkin_network_twitter_colour));
	        tab_twitter.setContent(R.id.content);
	        tabhost.addTab(tab_twitter); 
	        
	     // Set reference
	        if (ref == null) {
	        	ref = "twitter";
	        }
        }
        
        if (BaseActivity.db.networkEnabled("friendswhere") == true) {
	        TabHost.TabSpec tab_friendswhere     = tabhost.newTabSpec("friendswhere");
	        tab_friendswhere.setIndicator("Friendswhere", getResources().getDrawable(R.drawable.checkin_network_friendswhere_colour));
	        tab_friendswhere.setContent(R.id.content);
	        tabhost.addTab(tab_friendswhere); 
	        
	        // Set reference
	        if (ref == null) {
	        	ref = "friendswhere";
	        }
        }
        
        // Chnage listener for finding frinds
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			// The listener is attached after the tabs are added, so building the tabs does not
			// fire it; a tag equal to ref causes no reload, so this listener never fetches the
			// same network twice in a row.
			@Override
			public void onTabChanged(String tag) {
				// Set reference data
				if (tag.equals(ref) == false) {
					ref = tag;
					
					findFriends();
				}				
			}
        });
        
        // A null ref means no network is enabled: no tab exists, no request is made, and the empty
        // notice replaces the loading view.
        if (ref == null) {
        	// No networks
        	LinearLayout friends_none    = (LinearLayout)findViewById(R.id.friends_none);
            LinearLayout friends_loading = (LinearLayout)findViewById(R.id.friends_loading);
            
            friends_none.setVisibility(View.VISIBLE);
            friends_loading.setVisibility(View.GONE);
        } else {
        	findFriends();
        }
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		final MapView mapview = (MapView) findViewById(R.id.mapview);
        final LinearLayout main = (LinearLayout) findViewById(R.id.main);
        
        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// As on the other invite screens, the content is lifted over the map by a negative top
		// margin equal to the map's measured height.
		main_params.setMargins(0, 0 - mapview.getHeight(), 0, 0);
		main.setLayoutParams(main_params);
		
		if (BaseActivity.latestLocation != null) {
			MapController map_controller = mapview.getController();
			GeoPoint center = new GeoPoint((int)(BaseActivity.latestLocation.getLatitude() * 1E6), (int)(BaseActivity.latestLocation.getLongitude() * 1E6));
			map_controller.setCenter(center);
			map_controller.setZoom(18);
		}		
	}
	
	/**
	 * Find and display the friends on the current network
	 */
	private void findFriends() {		
		final LinearLayout friends_loading = (LinearLayout)findViewById(R.id.friends_loading);
        final TableLayout friends_table = (TableLayout)findViewById(R.id.friends_table);
        final ScrollView friends_scroll = (ScrollView)findViewById(R.id.friends_scroll);
        final LinearLayout friends_none = (LinearLayout)findViewById(R.id.friends_none);
        
        // Empty the table
        friends_table.removeAllViews();

        // Show the loading symbol
        friends_loading.setVisibility(View.VISIBLE);
        // The list stays hidden until the reply is handled, and any earlier empty notice is
        // cleared.
        friends_scroll.setVisibility(View.GONE);
        friends_none.setVisibility(View.GONE);
        
        // The networks with their icons
        final HashMap<String, Drawable> network_icons = new HashMap<String, Drawable>();
        
        network_icons.put("facebook",     getResources().getDrawable(R.drawable.checkin_network_facebook_colour));
        network_icons.put("twitter",      getResources().getDrawable(R.drawable.checkin_network_twitter_colour));
        network_icons.put("foursquare",   getResources().getDrawable(R.drawable.checkin_network_foursquare_colour));
        network_icons.put("friendswhere", getResources().getDrawable(R.drawable.checkin_network_friendswhere_colour));
        
        final InviteNetworksActivity activity = this;
		// The table is emptied and the loading view shown before this request, and a reply for a
		// tab that is no longer shown is dropped, so rows from the previous tab never remain.
		final String friends_ref = ref;
		// ref is sent as a query parameter; friends_ref above keeps the value it had when the
		// request started, for the stale-reply checks in the callbacks.
		new ServerRequest()
			.path("user/invite_network_friends.json")
	    	.method(ServerRequest.Method.GET)
	    	.param("ref", ref)
	    	.listener(new ServerRequest.ServerRequestListener() {

				@Override
				public void serverRequestDidFail() {
					// A failed transport is handled like an error reply with no request, status 0
					// and no body.
					serverRequestDidReceiveError(null, 0, null);
				}

				@Override
				public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
					// Errors for a tab that is still current hide the spinner and show a toast,
					// leaving the list hidden; errors for an abandoned tab are ignored so they
					// cannot disturb the new tab's loading view.
					if (friends_ref.equals(ref)) {
						friends_loading.setVisibility(View.GONE);
						Toast.makeText(activity, "Failed to load your friends. Please try again.", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {					
					if (!friends_ref.equals(ref)) {
						return;
					}
					LayoutInflater inflater = activity.getLayoutInflater();
					
					// The body is expected to be a JSON array of objects, each with at least a
					// "name" string; an empty array shows the empty notice instead of the list.
					if (response.getAsJsonArray().size() != 0) {
						// Parse the server response
						Iterator<JsonElement> friends_iterator = response.getAsJsonArray().iterator();
						
						while (friends_iterator.hasNext()) {
							// Each friend object gets a "ref" member set to the current network
							// before it becomes the button tag, so the click handler knows which
							// network the friend came from without reading the mutable ref field
							// later.
							final JsonObject friend = friends_iterator.next().getAsJsonObject();
							
							// Create the row
							TableRow row = (TableRow)inflater.inflate(R.layout.find_friends_row, friends_table, false);
				            ImageView network_icon = (ImageView)row.findViewById(R.id.network_icon);
				            TextView friend_name = (TextView)row.findViewById(R.id.friend_name);
				            Button btn_invite = (Button)row.findViewById(R.id.btn_invite);
				            
				            // Hide the icon
				            network_icon.setVisibility(View.GONE);
							
				            // Fill in the name
							friend_name.setText(friend.get("name").getAsString());
							
							// Add this to the table
							friends_table.addView(row);
							
							// Add the ref 
							friend.add("ref", new JsonPrimitive(ref));
							
							// Fill in the details 
							btn_invite.setTag(friend);
							
							// Allow the network frind to be invited as a user, based on the network
							btn_invite.setOnClickListener(new View.OnClickListener() {
								
								// The friend object is read back from the tag because it is stored
								// per button, and the button's parent is kept so the button can be
								// removed and later put back.
								@Override
								public void onClick(View button) {
									// Parse object
									final JsonObject friend = (JsonObject)button.getTag();
									final LinearLayout parent = (LinearLayout)button.getParent();
									
									// What type of user ref?
									if (friend.get("ref").getAsString().equals("friendswhere")) {
										// This is a Friendswhere user, so just send a text or email
										
										if (friend.get("email") != null && friend.get("email").isJsonNull() != true) {
											// Send an email
											Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
									
											// Friendswhere friends get an email when an address is
											// present and not JSON null, and otherwise an SMS when
											// a phone number is present; with neither, only a
											// toast is shown.
											emailIntent.setType("plain/text");
									
											emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{friend.get("email").getAsString()});
									
											emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "snapp! Invitation");
									
											emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hey, why not try out snapp!... You can check-in, anywhere and see your friends check-in's. - http://www.app.example/apps/snapp");
									
											Toast.makeText(activity, "Please confirm and / or modify the invite and press send", 1000).show();
											
											startActivity(Intent.createChooser(emailIntent, "Send mail..."));
										} else {
											if (friend.get("phone") != null && friend.get("phone").isJsonNull() != true) { 
												// Send an SMS
												Uri uri = Uri.parse("smsto:" + friend.get("phone").getAsString());
									            
												// ACTION_SENDTO with an smsto URI addresses the
												// message to that number, and the sms_body extra
												// fills in the text.
												Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
									            
												smsIntent.putExtra("sms_body", "Hey, why not try out snapp!... You can check-in, anywhere and see your friends check-in's. - http://www.app.example/apps/snapp");
									            
												Toast.makeText(activity, "Please confirm and / or modify the invite and press send", 1000).show();
												
												startActivity(Intent.createChooser(smsIntent, "Send SMS..."));
											} else {
												Toast.makeText(activity, "This user doesn't seem to have a phone number or email set.", 1000).show();
											}
										}
									} else {
										// Remove the view
										parent.removeView(button);
																			
										// Provide some feedback
										Toast.makeText(activity, "Invite sent", 900).show();
										
										// This is a remote API user
										ServerRequest request = new ServerRequest()
											.path("user/invite_network_friend.json")
									    	.method(ServerRequest.Method.POST)
									    	.param("ref", friend.get("ref").getAsString())
									    	.param("remote_userid", friend.get("id").getAsString());

										// By this point the button is already removed and "Invite
										// sent" shown, before any reply; remote_username is added
										// only when the friend object has a non-null username.
										if (friend.get("username") != null && friend.get("username").isJsonNull() != true) {
											request.param("remote_username", friend.get("username").getAsString());
										}
										
										request.listener(new ServerRequest.ServerRequestListener() {

											@Override
											public void serverRequestDidFail() {
												serverRequestDidReceiveError(null, 0, null);
											}

											@Override
											public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
												// The invite did not go: the button comes back
												parent.addView(button);
												// addView appends, so a restored button returns as
												// its parent's last child rather than at its former
												// index.
												Toast.makeText(activity, "Invite not sent. Please try again.", Toast.LENGTH_SHORT).show();
											}

											@Override
											public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
												// Read the response
												if (response.isJsonPrimitive() == false || response.getAsBoolean() == false) {
													// Success means the body is the JSON boolean true;
													// anything else, such as false or an object, goes
													// through the error path and restores the button.
													serverRequestDidReceiveError(request, 0, response);
												}
											}								
										}).execute();
									}
								}
							});
							
			            }
						
						// Hide the loading icon
						friends_loading.setVisibility(View.GONE);
						// The list is shown only after every row has been added.
						friends_scroll.setVisibility(View.VISIBLE);						
					} else {
						// No friends, invite some!
						friends_none.setVisibility(View.VISIBLE);
						// An empty array hides the spinner and shows the empty notice, leaving the
						// list hidden.
						friends_loading.setVisibility(View.GONE);						
					}
				}
	    	}).execute();
	}
}
