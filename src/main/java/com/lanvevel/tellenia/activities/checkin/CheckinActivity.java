/*
 * Lets the user check in at a place or post a location-only shout out, optionally with a camera
 * photo and a comment, and sends it to the server as a PUT to checkin.json. onResume reads the
 * mode and place details from the launching intent. A check-in that has only a place id goes
 * through loadPlace first, and a shout out without coordinates goes through LocationManager first;
 * every path ends in initUI, which sets up the map, address, photo, share and submit sections. The
 * checkin_ fields and share_ flags are the shared state that these steps fill in and the submit
 * handler reads. The photo is a single file, CheckinPhoto, at the root of external storage: the
 * camera writes it, onResume previews it, submit uploads and deletes it, and onCreate deletes any
 * leftover copy.
 */
package com.lanvevel.tellenia.activities.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellenia.android.snapp.edinburgh.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.lanvevel.tellenia.KeyboardListener;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.activities.map.MapOverlay;
import com.lanvevel.tellenia.activities.map.MapOverlayMarker;
import com.lanvevel.tellenia.activities.map.MyMap;
import com.lanvevel.tellenia.lib.DrawableManager;
import com.lanvevel.tellenia.lib.LocationManager;
import com.lanvevel.tellenia.lib.Network;
import com.lanvevel.tellenia.lib.Place;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.lanvevel.tellenia.lib.network.Network_Facebook;
import com.lanvevel.tellenia.lib.network.Network_Foursquare;
import com.lanvevel.tellenia.lib.network.Network_Friendswhere;
import com.lanvevel.tellenia.lib.network.Network_Twitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.util.encoders.Base64;

public class CheckinActivity extends BaseMapActivity {
	/**
	 * Self reference that the anonymous listeners and timer tasks use to reach the activity's UI
	 * methods.
	 */
	private CheckinActivity context;
	private ScrollView main;
	private MyMap map;
	private CheckinCommentEditText field_comment;
	private KeyboardListener keyboardListener;
	
	/**
	 * The ordinal of each constant is what goes over the wire: it is read from the checkinType
	 * intent extra and sent as the type parameter, so CHECKIN is 0 and SHOUTOUT is 1, and
	 * reordering the constants changes both.
	 */
	public enum Type {
		CHECKIN,
		SHOUTOUT
	};
	
	/**
	 * Stays as it is when checkinType is out of range, so a bad extra keeps the previous mode.
	 */
	private Type type = Type.CHECKIN;
	
	/**
	 * Each flag mirrors whether the matching share button is shown as enabled. initShare sets the
	 * flags from the database and toggles them on click, and the submit handler turns them into
	 * the share list.
	 */
	private boolean share_facebook = false;
	private boolean share_twitter = false;
	private boolean share_foursquare = false;
	private boolean share_trackpoint = false;
	
	private String checkin_name = null;
	private String checkin_street = null;
	private String checkin_city = null;
	/**
	 * A latitude and longitude of exactly 0 mean unknown. onResume then locates the device for a
	 * shout out, and initUI treats a check-in with nothing else set as needing loadPlace.
	 */
	private double checkin_latitude = 0;
	private double checkin_longitude = 0;
	private String checkin_placeid = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		keyboardListener = new KeyboardListener(this, null, R.layout.checkin);
		setContentView(keyboardListener);
		main = (ScrollView)findViewById(com.tellenia.android.snapp.edinburgh.R.id.main);
		map = (MyMap)findViewById(com.tellenia.android.snapp.edinburgh.R.id.mapview);
		// Removes a photo left from an earlier session so that onResume does not preview it and
		// submit does not upload it.
		new File(Environment.getExternalStorageDirectory()+"/CheckinPhoto").delete();
	}
	
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Pulls the scroll view up over the map by the map's height. The timer below then applies
		// the margin again, this time using the scroll view's own measured height.
		main_params.setMargins(0, 0 - map.getHeight(), 0, 0);
		main.setLayoutParams(main_params);
		
		// Slide update in 10 ms
		new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
            	// Timer tasks run on a background thread and layout changes must be made on the UI
            	// thread, so the update is posted with runOnUiThread.
            	context.runOnUiThread(new Runnable() {
            		public void run() {
            			LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            			main_params.setMargins(0, 0 - main.getHeight(), 0, 0);
            			main.setLayoutParams(main_params);
            		}
            	});
            }
		}, 10);
	}
	
    @Override
    public void onResume() {
        super.onResume();
    	field_comment = (CheckinCommentEditText)findViewById(com.tellenia.android.snapp.edinburgh.R.id.field_comment);
        
        Intent intent = this.getIntent();
        // An absent extra defaults to CHECKIN's ordinal. For example, a value of 1 selects
        // SHOUTOUT, while 5 or -1 fails the range check below and leaves type unchanged.
        int typeIndex = intent.getIntExtra("checkinType", Type.CHECKIN.ordinal());
        
        // A stored mapType of 1, which is also the default, means satellite view; any other stored
        // value shows the street map.
        map.setSatellite(preferences.getInt("mapType", 1) == 1);
    	
        if(typeIndex >= 0 && typeIndex < Type.values().length)
        	type = Type.values()[typeIndex];
        
    	// The listener is registered on every onResume, in place of the one before.
    	keyboardListener.clearKeyboardStateChangedListeners();
    	// Both keyboard callbacks run the same two-step margin update as onWindowFocusChanged,
    	// once after 10 ms and again 20 ms after that, so the margins are recalculated each time
    	// the keyboard opens or closes.
    	keyboardListener.addKeyboardStateChangedListener(new KeyboardListener.IKeyboardChanged() {
    	    public void onKeyboardShown() {
    	    	// Slide update in 10 ms
    	    	new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                    	context.runOnUiThread(new Runnable() {
                    		public void run() {
                    			// Move view up
                    			LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    			main_params.setMargins(0, 0 - map.getHeight(), 0, 0);
                    			main.setLayoutParams(main_params);
                    			
                    			// Slide update in 20 ms
                    			new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                    	context.runOnUiThread(new Runnable() {
                                    		public void run() {
                                    			LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    			main_params.setMargins(0, 0 - main.getHeight(), 0, 0);
                                    			main.setLayoutParams(main_params);
                                    		}
                                    	});
                                    }
                            	}, 20);
                    		}
                    	});
                    }
            	}, 10);
    	    }

    	    public void onKeyboardHidden() {
    	    	// Slide update in 10 ms
    	    	new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                    	context.runOnUiThread(new Runnable() {
                    		public void run() {
                    			// Move view up
                    			LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    			main_params.setMargins(0, 0 - map.getHeight(), 0, 0);
                    			main.setLayoutParams(main_params);
                    			
                    			// Slide update in 20 ms
                    			new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                    	context.runOnUiThread(new Runnable() {
                                    		public void run() {
                                    			LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    			main_params.setMargins(0, 0 - main.getHeight(), 0, 0);
                                    			main.setLayoutParams(main_params);
                                    		}
                                    	});
                                    }
                            	}, 20);
                    		}
                    	});
                    }
            	}, 10);
    	    }
    	});
    	
    	// Check-in details come from the place_ extras. If they all arrive as null and 0, initUI
    	// fetches them using place_id.
    	if(type == Type.CHECKIN) {
	        checkin_name = intent.getStringExtra("place_name");
	        checkin_street = intent.getStringExtra("place_street");
	        checkin_city = intent.getStringExtra("place_city");
	        checkin_placeid = intent.getStringExtra("place_id");
	        checkin_latitude = intent.getDoubleExtra("place_latitude", 0);
	        checkin_longitude = intent.getDoubleExtra("place_longitude", 0);
	        initUI();
    	} else if(type == Type.SHOUTOUT) {
    		checkin_latitude = intent.getDoubleExtra("checkinLatitude", 0);
    		checkin_longitude = intent.getDoubleExtra("checkinLongitude", 0);
    		
    		// A shout out has no place, so the name section and its two separators are hidden.
    		LinearLayout section_name = (LinearLayout) findViewById(com.tellenia.android.snapp.edinburgh.R.id.section_name);
    		LinearLayout name_sep1 = (LinearLayout) findViewById(com.tellenia.android.snapp.edinburgh.R.id.sep1_name);
    		LinearLayout name_sep2 = (LinearLayout) findViewById(com.tellenia.android.snapp.edinburgh.R.id.sep2_name);
    		section_name.setVisibility(View.GONE);
    		name_sep1.setVisibility(View.GONE);
    		name_sep2.setVisibility(View.GONE);
    		
    		// Coordinates of exactly 0,0 count as not supplied, so the device is located instead.
    		if(checkin_latitude == 0 && checkin_longitude == 0) {
    			// The loading overlay is shown only when LocationManager has no wifi dialog open.
    			// In either case initUI hides the overlay once a location arrives.
    			if(LocationManager.instance().wifidialog == null)
    				showLoading();
    			
	    		LocationManager.instance().locate(new LocationManager.LocationManagerListener() {
					@Override
					public void didDetectLocation(Loc8rLocation location) {
						// save location
						Log.d("XD", "got location");
						checkin_latitude = location.getLatitude();
						checkin_longitude = location.getLongitude();

						// init UI
						initUI();
					}

					@Override
					public void failedToDetectLocation() {
						// Without a location there is nothing to shout out from.
						hideLoading();
						Toast.makeText(context, "Failed to get your location", Toast.LENGTH_SHORT).show();
						finish();
					}
	    		});
    		} else {
    			initUI();
    		}
    	}
    	
    	// Cancel notification
    	NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	// Clears notification id 1 each time the screen is shown.
    	notificationManager.cancel(1);
    	
    	// init photo
    	ImageView photo_preview = (ImageView)findViewById(com.tellenia.android.snapp.edinburgh.R.id.photo_preview);
    	// Hidden by default; it is shown again only when a photo file decodes below.
    	photo_preview.setVisibility(View.GONE);

		BitmapFactory.Options options = new BitmapFactory.Options();
		Matrix matrix = new Matrix();
		ExifInterface exif = null;
		// The EXIF reader is optional: if it cannot be created, exif stays null and the preview is
		// shown unrotated.
		try {
			exif = new ExifInterface(Environment.getExternalStorageDirectory()+"/CheckinPhoto");
		} catch (IOException e1) {

		}
	    // Decodes at one eighth of each dimension, so a 3264x2448 photo previews at 408x306.
	    options.inSampleSize = 8;
    	Bitmap imagePreview = null;
    	try {
    		// Returns null when no photo has been taken yet, which leaves the preview hidden.
    		imagePreview = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+"/CheckinPhoto", options);
    	} catch(Exception e) {
    		
    	}
    	if(imagePreview != null) {
	    	int rotate = 0;
	        if(exif != null) {
	            int current_rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	
	            // Only the three plain rotations are mapped. Mirrored or other orientation values
	            // leave rotate at 0.
	            if(current_rotation != ExifInterface.ORIENTATION_NORMAL) {
	                if (current_rotation == ExifInterface.ORIENTATION_ROTATE_90)
	                    rotate = 90;
	                else if (current_rotation == ExifInterface.ORIENTATION_ROTATE_180)
	                    rotate = 180;
	                else if (current_rotation == ExifInterface.ORIENTATION_ROTATE_270)
	                    rotate = 270;
	            }
	        }
	        Bitmap resizedBitmap = imagePreview;
	        if(rotate > 0) {
	        	matrix.preRotate(rotate);
	        	// Builds a rotated copy of the bitmap; with 90 degrees, a 408x306 preview becomes
	        	// 306x408.
	        	resizedBitmap = Bitmap.createBitmap(imagePreview, 0, 0, imagePreview.getWidth(), imagePreview.getHeight(), matrix, true);
	        }
	        photo_preview.setImageBitmap(resizedBitmap);
	        photo_preview.setVisibility(View.VISIBLE);
    	} 
    }
    
    /**
     * Shows the loading overlay and fetches the place by id. When the place arrives, the listener
     * hides the overlay, copies the parsed details into the checkin_ fields and reruns initUI on
     * the UI thread.
     */
    private void loadPlace(final String placeid) {
    	showLoading();
    	Place place = new Place();
    	// The stored "placeNetwork" preference is used as an index into Place.PlaceNetwork,
    	// defaulting, as in the settings, to Facebook when it is enabled and Foursquare when not.
    	place.network(Place.PlaceNetwork.values()[preferences.getInt("placeNetwork", BaseActivity.db.networkEnabled("facebook") ? 1 : 0)]).id(placeid).listener(new Place.PlaceListener() {
    		public void didLoadPlace(JsonObject place) {
    			context.hideLoading();

    			String name = null;
    			String street = null;
    			String city = null;
    			double lat = 0;
    			double lon = 0;
    			
    			// A non-null venue object decides which response shape is parsed. The two shapes
    			// use different keys: address, lat and lng in one, and street, latitude and
    			// longitude in the other.
    			if(place.get("venue") != null && !place.get("venue").isJsonNull()) {
    				// load Foursquare details
    				JsonObject venue = place.get("venue").getAsJsonObject();
    				// Each field is read only when it is present and not JSON null, so missing
    				// keys leave name, street and city null and the coordinates at 0.
    				if(venue.get("name") != null && !venue.get("name").isJsonNull()) name = venue.get("name").getAsString();
    				if(venue.get("location") != null && !venue.get("location").isJsonNull()) {
    					JsonObject location = venue.get("location").getAsJsonObject();
    					if(location.get("address") != null && !location.get("address").isJsonNull()) street = location.get("address").getAsString();
    					if(location.get("city") != null && !location.get("city").isJsonNull()) city = location.get("city").getAsString();
    					if(location.get("lat") != null && !location.get("lat").isJsonNull()) lat = location.get("lat").getAsDouble();
    					if(location.get("lng") != null && !location.get("lng").isJsonNull()) lon = location.get("lng").getAsDouble();
    				}
    			} else {
    				// load Facebook details
    				
    				if(place.get("name") != null && !place.get("name").isJsonNull()) name = place.get("name").getAsString();
    				if(place.get("location") != null && !place.get("location").isJsonNull()) {
    					JsonObject location = place.get("location").getAsJsonObject();
    					if(location.get("street") != null && !location.get("street").isJsonNull()) street = location.get("street").getAsString();
    					if(location.get("city") != null && !location.get("city").isJsonNull()) city = location.get("city").getAsString();
    					if(location.get("latitude") != null && !location.get("latitude").isJsonNull()) lat = location.get("latitude").getAsDouble();
    					if(location.get("longitude") != null && !location.get("longitude").isJsonNull()) lon = location.get("longitude").getAsDouble();
    				}
    			}

				// Overwrites every checkin_ field, so a key the response lacks clears any value
				// that came from the intent.
				checkin_name = name;
				checkin_street = street;
				checkin_city = city;
				checkin_latitude = lat;
				checkin_longitude = lon;
				checkin_placeid = placeid;
    			
    			// initUI touches views, so it is posted to the UI thread.
    			context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		    			initUI();
					}
    			});
    		}
    	}).execute();
    }
    
    /**
     * Builds the screen for a shout out, or for a check-in that has any detail known. A check-in
     * with no details but a place id loads them first and comes back here; a check-in with neither
     * does nothing.
     */
    private void initUI() {
    	if((type != Type.CHECKIN) || (checkin_name != null || checkin_street != null || checkin_city != null || checkin_latitude != 0 || checkin_longitude != 0)) {
    		initMap();
    		initAddress();
    		initPhoto();
    		initShare();
	        // The overlay is hidden at this point, while initShare's database checks carry on in
	        // their own thread.
	        hideLoading();
	        initComment();
	        initSubmit();
    	} else if(checkin_placeid != null) {
    		loadPlace(checkin_placeid);
    	}
    }
    
    /**
     * Places one marker at the check-in point and animates the map so the marker sits near the top
     * of the view.
     */
    private void initMap() {
		MapView map = (MapView) findViewById(com.tellenia.android.snapp.edinburgh.R.id.mapview);
		MapController map_controller = map.getController();
		// GeoPoint takes integer microdegrees, so a latitude of 55.9533 becomes 55953300; the cast
		// truncates toward zero.
		GeoPoint map_center = new GeoPoint((int)(checkin_latitude * 1E6), (int)(checkin_longitude * 1E6));
        MapOverlay overlay = new MapOverlay(context, map, true);
        Drawable marker = overlay.getMarker(com.tellenia.android.snapp.edinburgh.R.drawable.map_user);
        overlay.addOverlayItem(new MapOverlayMarker(map_center, "title", checkin_placeid, marker, null, context, null, null));
        overlay.populateNow();
        // Clearing the overlays first keeps a single marker when initUI runs again on a later
        // onResume.
        map.getOverlays().clear();
        map.getOverlays().add(overlay);

		// Centers the map 2800 (shout out) or 3300 (check-in) microdegrees, that is 0.0028 or
		// 0.0033 degrees, south of the point, so the marker appears above the center of the map.
		GeoPoint map_center_off = new GeoPoint(map_center.getLatitudeE6()-(type == Type.SHOUTOUT ? 2800 : 3300), map_center.getLongitudeE6());
        map_controller.animateTo(map_center_off);
        map_controller.setZoom(17);
    }
    
    private void initAddress() {
    	// Only check-ins show a name and address; for a shout out these sections are already
    	// hidden in onResume.
    	if(type == Type.CHECKIN) {
	    	TextView label_name = (TextView) findViewById(com.tellenia.android.snapp.edinburgh.R.id.label_name);
	    	TextView label_address = (TextView) findViewById(com.tellenia.android.snapp.edinburgh.R.id.label_address);
	    	
	    	String address = "";
	    	// Adds a comma only when both parts exist. "Main St" and "Town" give "Main St, Town",
	    	// city alone gives "Town", and neither gives an empty string.
	    	address = (checkin_street != null ? checkin_street : "");
	    	address += (checkin_city != null ? ((!address.equals("") ? ", " : "") + checkin_city) : "");
	    	
	    	label_name.setText(checkin_name);
	    	label_address.setText(address);
    	}
    }
    
    private void initPhoto() {
    	ImageButton btn_photo = (ImageButton) findViewById(com.tellenia.android.snapp.edinburgh.R.id.btn_photo);
    	btn_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		// The camera writes its photo to external storage, so when storage is not mounted
	    		// only an explanation dialog is shown.
	    		if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
	    			new AlertDialog.Builder(context)
	    			.setTitle("Attach Photo")
	    			.setMessage("It seems you don't have an SD card and we aren't able to save your photo's without one.")
	    			.show();
	    		} else {
			    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    	// This is the same path that onResume previews and submit uploads. When the
			    	// camera returns, onResume runs again and shows the new photo.
			    	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "CheckinPhoto")));
			    	intent.putExtra("return-data", true);
			    	intent.putExtra("aspectX", 1);
			    	intent.putExtra("aspectY", 1);
			    	intent.putExtra("scale", "true");
			    	intent.putExtra("outputX", 700);
			    	startActivityForResult(intent, 0);
	    		}
			}
    	});
    }
    
    private void initComment() {
    	// The profile photo is loaded only when a profile exists and its profile_photo_url is
    	// present and not null.
    	if(BaseActivity.profile != null) {
    		String profile_photo_url = null;
	    	if(BaseActivity.profile.get("profile_photo_url") != null && !BaseActivity.profile.get("profile_photo_url").isJsonNull()) profile_photo_url = BaseActivity.profile.get("profile_photo_url").getAsString();
	    	if(profile_photo_url != null) {
	    		ImageView profile_photo = (ImageView) findViewById(com.tellenia.android.snapp.edinburgh.R.id.profile_photo);
	    		new DrawableManager().fetchDrawableOnThread(profile_photo_url, profile_photo);
	    	}
    	}
    	
    	TextView view = (TextView) findViewById(com.tellenia.android.snapp.edinburgh.R.id.label_comment_count);
    	final CheckinCommentEditText field_comment = (CheckinCommentEditText) findViewById(com.tellenia.android.snapp.edinburgh.R.id.field_comment);
    	
		field_comment.setListener(new CheckinCommentEditText.CheckinKeyboardClosedListener() {
			@Override
			public void keyboardDidClose() {
				// Drops focus when the custom text field reports that its keyboard closed.
				field_comment.clearFocus();
			}
		});
		
		field_comment.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				Log.d("xd", "onkey");
				// Enter on key down ends editing by clearing focus and hiding the soft keyboard;
				// the key-up half of the press is ignored.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					field_comment.clearFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(field_comment.getWindowToken(), 0);
				}
				// Returning false leaves the key event unconsumed, so the field still handles it
				// in the usual way.
				return false;
			}
		});
    }
    
    private void initShare() {
    	final ImageButton button_share_facebook = (ImageButton) findViewById(com.tellenia.android.snapp.edinburgh.R.id.btn_share_facebook);
    	final ImageButton button_share_twitter = (ImageButton) findViewById(com.tellenia.android.snapp.edinburgh.R.id.btn_share_twitter);
    	final ImageButton button_share_foursquare = (ImageButton) findViewById(com.tellenia.android.snapp.edinburgh.R.id.btn_share_foursquare);
    	final ImageButton button_share_trackpoint = (ImageButton) findViewById(com.tellenia.android.snapp.edinburgh.R.id.btn_share_trackpoint);

    	Log.d("xd", "enable share buttons");
    	
    	// The four database lookups run off the UI thread. Their results are applied to the
    	// buttons and flags back on the UI thread.
    	Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
		    	Log.d("xd", "check for enabled networks");
		    	final boolean facebook_enabled = BaseActivity.db.networkCheckinEnabled("facebook");
		       	final boolean twitter_enabled = BaseActivity.db.networkCheckinEnabled("twitter");
		       	final boolean foursquare_enabled = BaseActivity.db.networkCheckinEnabled("foursquare");
		       	final boolean trackpoint_enabled = BaseActivity.db.networkCheckinEnabled("friendswhere");

   				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
				    	// 255 is fully opaque for an enabled network, and 76 dims a disabled one
				    	// to about 30 percent.
				    	button_share_facebook.setAlpha(facebook_enabled ? 255 : 76);
				    	button_share_twitter.setAlpha(twitter_enabled ? 255 : 76);
				    	button_share_foursquare.setAlpha(foursquare_enabled ? 255 : 76);
				    	button_share_trackpoint.setAlpha(trackpoint_enabled ? 255 : 76);
				    	
				    	share_facebook = facebook_enabled;
				    	share_twitter = twitter_enabled;
				    	share_foursquare = foursquare_enabled;
				    	share_trackpoint = trackpoint_enabled;
					}
				});
			}
    	});
    	t.start();
    	
    	// All four buttons follow one pattern. When the flag is off, the network's enable flow
    	// runs, and only success turns the flag and button on. When the flag is on, a tap turns
    	// both off at once and records the disable in the database on a background thread.
    	button_share_facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	if(share_facebook != true) {
		   			// Facebook is the only network whose enable path calls initFacebook first.
		   			BaseActivity.initFacebook();
		    		new Network_Facebook().enable(new Network.NetworkListener() {
		    			@Override
		    			public void networkDidEnable(String ref, JsonObject userInfo) {
		    				Log.d("xd", "did enabled");
		    				button_share_facebook.setAlpha(255);
	    					share_facebook = true;
		    			}
		
		    			@Override
		    			public void networkDidNotEnable(boolean supressDialogs) {
		    				Log.d("xd", "did not enabled: "+supressDialogs);
		    				// The error dialog appears only when the network did not ask for
		    				// dialogs to be suppressed.
		    				if(!supressDialogs) {
								new AlertDialog.Builder(context)
							    .setTitle("Facebook Login")
							    .setMessage("There was a problem logging you in with Facebook. Please try again.")
							    .setNegativeButton("OK", null)
							    .show();
		    				}
		    			}
		    		}, false);
				} else {
					share_facebook = false;
			    	// Dimmed to 75 here, one step below the 76 used when the initial state loads;
			    	// both values read as disabled.
			    	button_share_facebook.setAlpha(75);
			    	new Thread(new Runnable() {
						@Override
						public void run() {
							BaseActivity.db.networkCheckinDisable("facebook");
						}
			    	}).start();
				}
			}
    	});
    	
    	button_share_twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	if(share_twitter != true) {
		    		new Network_Twitter().enable(new Network.NetworkListener() {
		    			@Override
		    			public void networkDidEnable(String ref, JsonObject userInfo) {
		    				button_share_twitter.setAlpha(255);
		    				share_twitter = true;
		    			}
		
		    			@Override
		    			public void networkDidNotEnable(boolean supressDialogs) {
		    				if(!supressDialogs) {
								new AlertDialog.Builder(context)
							    .setTitle("Twitter Login")
							    .setMessage("There was a problem logging you in with Twitter. Please try again.")
							    .setNegativeButton("OK", null)
							    .show();
		    				}
		    			}
		    		}, false);
				} else {
					share_twitter = false;
			    	button_share_twitter.setAlpha(75);
			    	new Thread(new Runnable() {
						@Override
						public void run() {
							BaseActivity.db.networkCheckinDisable("twitter");
						}
			    	}).start();
				}
			}
    	});
    	
    	button_share_foursquare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	if(share_foursquare != true) {
		    		new Network_Foursquare().enable(new Network.NetworkListener() {
		    			@Override
		    			public void networkDidEnable(String ref, JsonObject userInfo) {
		    				button_share_foursquare.setAlpha(255);
		    				share_foursquare = true;
		    			}
		
		    			@Override
		    			public void networkDidNotEnable(boolean supressDialogs) {
		    				if(!supressDialogs) {
								new AlertDialog.Builder(context)
							    .setTitle("Foursquare Login")
							    .setMessage("There was a problem logging you in with Foursquare. Please try again.")
							    .setNegativeButton("OK", null)
							    .show();
		    				}
		    			}
		    		}, false);
				} else {
					share_foursquare = false;
			    	button_share_foursquare.setAlpha(75);
			    	new Thread(new Runnable() {
						@Override
						public void run() {
							BaseActivity.db.networkCheckinDisable("foursquare");
						}
			    	}).start();
				}
			}
    	});
    	
    	button_share_trackpoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	if(share_trackpoint != true) {
		    		new Network_Friendswhere().enable(new Network.NetworkListener() {
		    			@Override
		    			public void networkDidEnable(String ref, JsonObject userInfo) {
		    				button_share_trackpoint.setAlpha(255);
		    				share_trackpoint = true;
		    			}
		
		    			@Override
		    			public void networkDidNotEnable(boolean supressDialogs) {
		    				if(!supressDialogs) {
								new AlertDialog.Builder(context)
							    .setTitle("Friendswhere Login")
							    .setMessage("There was a problem logging you in with Friendswhere. Please try again.")
							    .setNegativeButton("OK", null)
							    .show();
		    				}
		    			}
		    		}, false);
				} else {
					share_trackpoint = false;
					button_share_trackpoint.setAlpha(75);
			    	new Thread(new Runnable() {
						@Override
						public void run() {
							BaseActivity.db.networkCheckinDisable("friendswhere");
						}
			    	}).start();
				}
			}
    	});
    }
    
    /**
     * Sets the button label for the current mode and builds, sends and handles the check-in
     * request on click.
     */
    private void initSubmit() {
		Button btn_checkin = (Button) findViewById(com.tellenia.android.snapp.edinburgh.R.id.btn_checkin);
		
		if(type == Type.SHOUTOUT)
			btn_checkin.setText("Shout Out");
		
		btn_checkin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText field_comment = (EditText) context.findViewById(com.tellenia.android.snapp.edinburgh.R.id.field_comment);
				// A shout out needs a non-empty comment; a check-in may be sent without one.
				if(type == Type.SHOUTOUT && field_comment.getText().toString().equals("")) {
					new AlertDialog.Builder(context)
				    .setTitle("Shout Out")
				    .setMessage("A Comment is required for Shout Outs")
				    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				        }
				    })
				    .show();
				} else {
					// The overlay stays up until one of the three request callbacks below hides
					// it.
					context.showLoading((type == Type.CHECKIN ? "Checking in..." : "Shouting out..."));

					// Builds a comma-separated list in a fixed order. For example, facebook and
					// friendswhere enabled give "facebook,friendswhere", and no networks give an
					// empty string.
					String seperator = "";
					String share = "";
					if(share_facebook) {
						share += seperator+"facebook";
						seperator = ",";
					}
					if(share_twitter) {
						share += seperator+"twitter";
						seperator = ",";
					}
					if(share_foursquare) {
						share += seperator+"foursquare";
						seperator = ",";
					}
					if(share_trackpoint) {
						// This is the last entry, so the separator is not advanced.
						share += seperator+"friendswhere";
					}
					
					// Request timeout: 50000 without a photo, raised to 100000 below when a photo
					// is attached.
					int imageTimeout = 50000;
					byte[] bytes = null;
					
					Bitmap checkinPhoto = null;
					BitmapFactory.Options options = new BitmapFactory.Options();
				    // Decodes at one sixth of each dimension, a little larger than the one-eighth
				    // preview.
				    options.inSampleSize = 6;

				    try {
				        FileInputStream fis = new FileInputStream(new File(Environment.getExternalStorageDirectory()+"/CheckinPhoto"));
				        checkinPhoto = BitmapFactory.decodeStream(fis, null, options);
				        fis.close();
				    } catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				    
				    if(checkinPhoto != null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
						Matrix matrix = new Matrix();
						ExifInterface exif = null;
						try {
							exif = new ExifInterface(Environment.getExternalStorageDirectory()+"/CheckinPhoto");
						} catch (IOException e1) {
				
						}
						int rotate = 0;
						int current_rotation = 0;
						if(exif != null)
							current_rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						
						// Uses the same EXIF-to-degrees mapping as the preview in onResume, so the
						// upload has the orientation that was shown.
						if(exif != null && current_rotation != ExifInterface.ORIENTATION_NORMAL) {
				            if (current_rotation == ExifInterface.ORIENTATION_ROTATE_90)
				                rotate = 90;
				            else if (current_rotation == ExifInterface.ORIENTATION_ROTATE_180)
				                rotate = 180;
				            else if (current_rotation == ExifInterface.ORIENTATION_ROTATE_270)
				                rotate = 270;
				        }
				        Bitmap resizedBitmap = checkinPhoto;
				        if(rotate > 0) {
				        	matrix.preRotate(rotate);
				        	resizedBitmap = Bitmap.createBitmap(checkinPhoto, 0, 0, checkinPhoto.getWidth(), checkinPhoto.getHeight(), matrix, true);
				        }
						
					    // Compressed as JPEG at quality 50, then Base64-encoded below into the
					    // photo parameter.
					    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
			
						bytes = bos.toByteArray();
						imageTimeout = 100000;
				    }
					
					// The file is removed before the request is sent, whatever its outcome, so a
					// later submit sends no photo unless a new one is taken.
					new File(Environment.getExternalStorageDirectory()+"/CheckinPhoto").delete();

			       	final boolean fb_enabled = BaseActivity.db.networkEnabled("facebook");
					
					// type is the enum ordinal and the coordinates are sent as decimal strings.
					// idnetwork is "Facebook" only when Facebook is enabled and placeNetwork is 1
					// (also the default here); otherwise it is "Foursquare".
					ServerRequest request = new ServerRequest()
				    .path("checkin.json")
				    .method(ServerRequest.Method.PUT)
				    .param("type", ""+type.ordinal())
				    .param("placeid", checkin_placeid)
				    .param("latitude", ""+checkin_latitude)
				    .param("longitude", ""+checkin_longitude)
				    .param("comment", field_comment.getText().toString())
				    .param("name", checkin_name)
				    .param("share", share)
				    .param("idnetwork", fb_enabled ?  (preferences.getInt("placeNetwork", 1) == 1 ? "Facebook" : "Foursquare") : "Foursquare");
					
					// The photo parameter is added only when compression produced bytes.
					if(bytes != null && bytes.length > 0)
						request.param("photo", new String(Base64.encode(bytes)));
					
					request.timeout = imageTimeout;
					
					request.listener(new ServerRequest.ServerRequestListener() {
						@Override
						public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
							Log.d("xd", "new placeid: "+checkin_placeid);
							// The id is stored under last_placeId; for a shout out,
							// checkin_placeid is null unless something set it earlier.
							preferences.edit().putString("last_placeId", checkin_placeid).commit();
							Log.d("Xd", "check placeid: "+preferences.getString("last_placeId", null));
							
					        context.hideLoading();
					        
					        // Make sure auto-checkins are synced
					        BaseActivity.syncAutocheckins();
					        
					        Toast.makeText(context, (type == Type.CHECKIN ? "You have successfully checked in at "+checkin_name : "You have successfully shouted out"), Toast.LENGTH_SHORT).show();
					        
					        Intent map_intent = new Intent();
					        Log.d("xd", "auto check back placeid: "+checkin_placeid);
					        // The caller receives RESULT_OK with backToMapProcess set and the
					        // place id in newLastPlaceId.
					        map_intent.putExtra("backToMapProcess", true);
					        map_intent.putExtra("newLastPlaceId", checkin_placeid);
							setResult(Activity.RESULT_OK, map_intent);
							finish();
						}
						
						// An error response and a failed request show the same retry dialog. The
						// activity stays open with the comment and share choices kept.
						@Override
						public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
					        context.hideLoading();
							new AlertDialog.Builder(context)
						    .setTitle((type == Type.CHECKIN ? "Checkin" : "Shout Out"))
						    .setMessage((type == Type.CHECKIN ? "Unfortunatley, your checkin failed. Please try again." : "Unfortunatley your shout out failed. Please try again."))
						    .setNegativeButton("OK", null)
						    .show();
						}
						
						@Override
						public void serverRequestDidFail() {
							Log.d("XD", "CHECKIN / SHOUTOUT FAILED");
					        context.hideLoading();
							new AlertDialog.Builder(context)
						    .setTitle((type == Type.CHECKIN ? "Checkin" : "Shout Out"))
						    .setMessage((type == Type.CHECKIN ? "Unfortunatley, your checkin failed. Please try again." : "Unfortunatley your shout out failed. Please try again."))
						    .setNegativeButton("OK", null)
						    .show();
						}
					}).execute();
				}
			}
		});
    }
}
