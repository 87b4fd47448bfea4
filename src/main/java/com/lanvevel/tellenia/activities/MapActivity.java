/*
 * Runs the main map screen: an outdoor map of friends' checkins with per-network filters, an
 * optional indoor map from the Bradeto library, and an info panel for a tapped checkin. A location
 * loop (locateUser with startUserLocate) keeps the user's pin current, and its first result posts
 * the first checkin load. Each checkin reply then schedules the next load through
 * startCheckinSync, after a one-time network_checkins fetch when the facebook network is enabled.
 * Replies are merged into the checkins array, which updateMap reads when the friend overlay
 * lazy-loads and updateMicellloMap reads to draw indoor pins. onPause stops both loops and
 * onResume starts them again.
 */
package com.lanvevel.tellenia.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.CommunityChangedListener;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MLatLonPoint;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MarkerIcon;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.render.MapClickedListener;
import com.bradeto.mapapi.render.BradetoMapView;
import com.bradeto.mapapi.standard.InfoHelper;
import com.bradeto.mapapi.standard.SelectionManager;
import com.bradeto.mapapi.standard.StandardPopup;
import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.tellenia.android.sdk.adwhere.AdwhereManager;
import com.tellenia.android.sdk.adwhere.AdwhereZone;
import com.tellenia.android.sdk.adwhere.PhotoPinItemizedOverlay;
import com.tellenia.android.sdk.adwhere.PhotoPinOverlayItem;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.checkin.CheckinActivity;
import com.lanvevel.tellenia.activities.checkin.LocationPickerActivity;
import com.lanvevel.tellenia.activities.map.ManagedOverlayMarker;
import com.lanvevel.tellenia.activities.map.MapOverlay;
import com.lanvevel.tellenia.activities.map.MapOverlayMarker;
import com.lanvevel.tellenia.activities.map.BradetoMapHolder;
import com.lanvevel.tellenia.activities.map.BradetoMapMarker;
import com.lanvevel.tellenia.activities.map.MyManagedOverlay;
import com.lanvevel.tellenia.activities.map.MyMap;
import com.lanvevel.tellenia.lib.Auth;
import com.lanvevel.tellenia.lib.AutoCheckin;
import com.lanvevel.tellenia.lib.DrawableManager;
import com.lanvevel.tellenia.lib.LocationManager;
import com.lanvevel.tellenia.lib.ServerRequest;

import static com.lanvevel.tellenia.activities.BaseActivity.*;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.OverlayManager;
import de.android1.overlaymanager.lazyload.LazyLoadCallback;
import de.android1.overlaymanager.lazyload.LazyLoadException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivity extends BaseMapActivity 
						 implements CommunityChangedListener, StandardPopup.PopupListener, InfoHelper.InfoListener {
	/**
	 * Anonymous listeners below use this to reach the activity; inside them a plain this would be
	 * the listener object.
	 */
	final MapActivity context = this;
	/**
	 * Only the first user-pin update centres the map on the user at zoom 16, after which
	 * updateUserPin clears this. It is separate from _first, which guards the first checkin load.
	 */
	private boolean first = true;
	/**
	 * displayInfo and the photo taps set these panel fields; a non-null value means that panel is
	 * open, which is how handleBack decides what a back press closes.
	 */
	private LinearLayout buttons = null;
	private LinearLayout info_view = null;
	private LinearLayout photo_view = null;
	
	/**
	 * Created on the first ad response and then reused, so zones already added, matched by id, are
	 * not added twice.
	 */
	private PhotoPinItemizedOverlay ppio  = null;
	/**
	 * Position of the first zone in the latest ad response; tapping the banner animates the map
	 * there.
	 */
	private GeoPoint gpAd = null;
	/**
	 * Search radius passed to AdwhereManager.getAds. A value of 0 turns ads off, and onResume sets
	 * it to 0 right after reading the preference.
	 */
	private int adRadius = 200;

	private Loc8rLocation locationStore;
	private LocationManager location_manager = null;

	/**
	 * One-shot timer holding the next scheduled loadCheckins; startCheckinSync replaces it and
	 * cancelCheckinSync clears it.
	 */
	private Timer checkinTimer;
	private TimerTask checkinTimerTask;
	private Timer checkinReloadDurationTimer;
	private int checkinReloadDuration = 0;
	
	/**
	 * True while the activity is paused, and startCheckinSync schedules nothing then.
	 * pause_sync(boolean) sets the flag and at once cancels any pending load; with false it also
	 * starts the next step of the reload cycle.
	 */
	public boolean pause_sync = false;
	public void pause_sync(boolean val) {
		pause_sync = val;
		startCheckinSync();
	}
	
	/**
	 * Set once the one-time network_checkins request has finished, failed or been skipped. Until
	 * then startCheckinSync runs that request instead of scheduling a reload.
	 */
	private boolean doneLongRequest = false;

	private MyMap map = null;
	/**
	 * Holds only the user's own pin, which updateUserPin removes and rebuilds on each location
	 * result.
	 */
	private MapOverlay meOverlay = null;
	/**
	 * Venue pins for the indoor maps, built once from bradetoMaps by updateBradetoPins.
	 */
	private MapOverlay bradetoOverlay = null;
	private View bubbleViewAd = null;
	private View bannerViewAd = null;
	private Drawable defaultAdLogo = null;
	
	private OverlayManager overlayManager = null;
	private ManagedOverlay friendManagedOverlay = null;

	/**
	 * Time of the last successful checkin load in whole seconds since the epoch, sent as the since
	 * parameter. A value of 0 asks for everything, and opening or closing an indoor map resets it
	 * to 0.
	 */
	private int lastMapRequest = 0;
	/**
	 * indexedCheckins maps each network to a map from network_id or userid to that sender's latest
	 * checkin. checkins is its flattened copy. updateCheckins rebuilds both, replacing entries but
	 * never removing them.
	 */
	private JsonArray checkins = null;
	private JsonObject indexedCheckins = null;
	/**
	 * True from the first drawing load of an opened indoor map until closeBradeto. While true,
	 * location and checkin updates redraw the indoor pins.
	 */
	private boolean bradetoLoaded = false;
	/**
	 * The manager is shared through BradetoMapHolder, not owned by this activity.
	 */
	private BradetoManager bradetoManager = BradetoMapHolder.getBradetoManager();
	private boolean isBradeto = false;
	private boolean hasBradetoPins = false;
	private AlertDialog bradetoAlert = null;
	/**
	 * Together with lastBradetoAlert (seconds since the epoch), decides whether a nearby indoor
	 * map is offered again: either a different id, or a day since the last prompt. Both start at
	 * 0, so the first nearby venue after creation is always offered.
	 */
	private double lastFoundBradetoMapId = 0;
	private int lastBradetoAlert = 0;
	private final String BRADETO_FRIEND_PIN_LAYER = "BradetoFriendPinLayer";
	private BradetoMapView bradetoMap;
	
	private enum BradetoPinType {
		Default,
		Airport,
		Shopping
	}
	/**
	 * Levels of the current indoor drawing and the index on show. onCommunityChanged sets both,
	 * and the level buttons step the index.
	 */
	private List<DrawingLevel> currentBradetoMapLevels;
	private int currentBradetoMapLevelIndex;
	/**
	 * Venue list from the last non-empty "bradeto" array in a checkin reply; updateBradetoPins
	 * does nothing while it is null.
	 */
	private JsonArray bradetoMaps;
	private InfoHelper infoHelper; //public methods for popup info buttons
	
	/**
	 * Builds the views and the long-lived helpers once. Timers, map listeners and filter state are
	 * set up in onResume, because onPause tears them down.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		
		map = (MyMap) findViewById(R.id.mapview);
		
		//create the manager
		overlayManager = new OverlayManager(this, map);
		
		//create the friends overlay
		//the third argument is the marker that is used for the created marker overlay items
		friendManagedOverlay = new MyManagedOverlay(overlayManager, "friends", createDefaultMarker(), this);
		overlayManager.addOverlay(friendManagedOverlay);
		overlayManager.populate();
				
		//set a lazy load callback
		friendManagedOverlay.setLazyLoadCallback(new LazyLoadCallback() {
			// The overlay manager calls this with the visible corners whenever it lazy-loads,
			// including through reloadMap; the returned list becomes the friend overlay's items.
			public List<? extends ManagedOverlayItem> lazyload(GeoPoint topLeft, GeoPoint bottomRight, ManagedOverlay overlay) throws LazyLoadException {
				return updateMap(topLeft, bottomRight);
			}
		});
		
		bradetoManager.setApplicationContext(getApplicationContext());
		bradetoMap = (BradetoMapView) findViewById(R.id.bradeto_mapview);
		MapData mapData = bradetoManager.getMapData();
		bradetoMap.init(bradetoManager);
		// Registering for community changes is what later sets bradetoLoaded and shows the level
		// controls. The manager is shared, so onDestroy must remove this listener again.
		mapData.addCommunityChangedListener(this);
		
		// get a location manager instance
		if(location_manager == null) {
			// A new instance always starts with location_manager null, so this creates a manager
			// and also publishes it in location_manager_store, which close() clears.
			location_manager = location_manager_store = new LocationManager();
		}
		if(!location_manager.isRunning()) {
			location_manager.init(this);
		}
		// The level buttons get their listeners now but stay hidden until initBradetoLevels shows
		// them for an open indoor map.
		preInitBradetoLevels();
		
		//re-init selection manager
		SelectionManager m = new SelectionManager();
		// The selection manager is held in BradetoMapHolder, so each creation replaces the shared
		// one and connects the new one to the same manager. onResume and onPause attach and detach
		// this activity as its popup listener.
		BradetoMapHolder.selectionManager = m;
		BradetoMapHolder.selectionManager.connect(bradetoManager);
		BradetoMapHolder.selectionManager.initStandardPopup(getApplicationContext().getResources());
		infoHelper = new InfoHelper(bradetoManager, BradetoMapHolder.selectionManager, null);
		
		//inflate ad popup
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bubbleViewAd = inflater.inflate(R.layout.adwhere_balloon, null);
		// The ad bubble stays hidden until an ad pin is tapped, and a tap on the bubble hides it
		// again.
		bubbleViewAd.setVisibility(View.GONE);
		bubbleViewAd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		map.addView(bubbleViewAd);
		
		bannerViewAd = inflater.inflate(R.layout.adwhere_banner, null);
		bannerViewAd.setVisibility(View.GONE);
		bannerViewAd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gpAd != null)
					map.getController().animateTo(gpAd);
			}
		});
		// Full width and wrap height, placed at the map's top-left corner at offset 0,0.
		MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.MATCH_PARENT, MapView.LayoutParams.WRAP_CONTENT, 0, 0, Gravity.TOP | Gravity.LEFT);
		map.addView(bannerViewAd, lp);
		
		defaultAdLogo = getResources().getDrawable(R.drawable.adwhere_default_photo);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// get paused activity
		if (getIntent().getBooleanExtra("logoutProcess", false)) {
			// logout
			logout();
			
		} else {
		
			// Restarts the locate loop that onPause cancelled. The logout branch skips this and
			// all the map setup below.
			locateUser();
			// Back in front after a pause: the reload goes on.
			if (pause_sync) {
				pause_sync(false);
			}
			
			// init map
			map.setBuiltInZoomControls(true);		
			// MyMap calls this listener. Refreshing the venue pins on each call keeps them in step
			// with the zoom-10 threshold in updateBradetoPins.
			map.listener = new MyMap.MyMapMovedListener() {
				@Override
				public void mapDidMove() {
					updateBradetoPins();
				}
			};
			// This listener replaces the zoom handling the map view installed, so it has to zoom
			// the controller itself. The venue pins are refreshed before the zoom step.
			map.getZoomButtonsController().setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
				@Override
				public void onVisibilityChanged(boolean visible) {
				}
				@Override
				public void onZoom(boolean in) {
					updateBradetoPins();
					if (in) {
						map.getController().zoomIn();
					} else {
						map.getController().zoomOut();
					}
				}
			});
			
			// Filter flags are read back from preferences on each resume, before initUI uses them
			// to dim the buttons. A missing key means that filter is on.
			loadFoursquareCheckins = preferences.getBoolean("loadFoursquareCheckins", true);
			loadFacebookCheckins = preferences.getBoolean("loadFacebookCheckins", true);
			loadTelleniaCheckins = preferences.getBoolean("loadTelleniaCheckins", true);
			loadFriendswhereCheckins = preferences.getBoolean("loadFriendswhereCheckins", true);
			adRadius = preferences.getInt("adwhere_radius", 200);
			
			// Adwhere ads are turned off
			adRadius = 0;
			
			// With adRadius at 0 the ad views are hidden and the ad overlay is removed, and
			// updateUserPin then makes no ad requests.
			if (adRadius == 0) {
				bannerViewAd.setVisibility(View.GONE);
				bubbleViewAd.setVisibility(View.GONE);
				map.getOverlays().remove(ppio);
			}
			
			// Listeners are set again on every resume. setOnClickListener replaces the earlier
			// ones, so handlers do not pile up.
			initUI();
			
			// A mapType of 1, which is the default, means satellite view; any other value shows
			// the plain map.
			map.setSatellite(preferences.getInt("mapType", 1) == 1);
			
			// Only pins whose detail is a JsonObject open the info panel, so the user's own
			// marker, whose detail is a String, does nothing. The work is posted to the UI thread
			// because it changes views.
			bradetoMap.setMapClickedListener(new MapClickedListener() {
				@Override
				public void onMapClicked(float x, float y, final MapObjectInfo pin) {
					if (pin != null && isBradeto) {
						if (pin.getDetailObject() != null) {
							if (!(pin.getDetailObject().getClass().equals(String.class) && pin.getDetailObject().equals("you"))) { //not user pin
								if (pin.getDetailObject().getClass().equals(JsonObject.class)) {
									context.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showInfo(null, (JsonObject)pin.getDetailObject());
											showBradetoDirections((JsonObject)pin.getDetailObject());
										}
									});
								}
							}
						}
					}
				}
			});
			
			// Only the exact value "no", which is also the default, turns local auto checkins off;
			// any other value starts the timer.
			if (preferences.getString("enableAutoCheckinStr", "no").equals("no")) {
				stopLocalAutoCheckins();
			} else {
				initLocalAutoCheckins();
			}
			// Messages sent to autocheckinMessenger reach AutoCheckinHandler, which starts or
			// stops the local auto-checkin timer.
			autocheckinMessenger = new Messenger(new AutoCheckinHandler());
			
			BradetoMapHolder.selectionManager.setPopupListener(MapActivity.this);
		}
	}

	@Override
	public void onPause() {
		// Stops the checkin reload and locate loops while the activity is not visible; onResume
		// starts both again.
		super.onPause();
		pause_sync = true;
		cancelCheckinSync();
		cancelUserLocate();
		BradetoMapHolder.selectionManager.setPopupListener(null);
	}

	@Override
	public void onDestroy() {
		// Stops every timer this activity started and detaches from the shared map data, because
		// the manager outlives the activity.
		super.onDestroy();
		
		cancelCheckinSync();
		stopLocalAutoCheckins();
		cancelUserLocate();
		bradetoManager.getMapData().removeCommunityChangedListener(this);
		
		if (bradetoMap != null) {
			bradetoMap = null;
		}
		
		if (location_manager != null) {
			location_manager.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and routed to handleBack; every other key goes to the default
		// handling.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
		} else {
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				// reset GPS notification value to make it show again
				LocationManager.gpsNotificationDisplayed = false;
			}
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Skipping super means back never finishes the activity. The last step in handleBack moves
		// the task to the background instead.
		handleBack(); //don't call super
	}

	private Timer autoCheckinTimer;
	private int autoCheckinInterval;
	/**
	 * Restarts the auto-checkin timer, stopping any previous one first so only one runs. With the
	 * default 60000 ms, the first run comes after one minute and then every minute at a fixed
	 * rate, on the timer's own thread.
	 */
	private void initLocalAutoCheckins() {
		stopLocalAutoCheckins();
		autoCheckinTimer = new Timer();
		autoCheckinInterval = preferences.getInt("autocheckinInterval", 60000);
		final AutoCheckin autoCheckin = new AutoCheckin(context);
		autoCheckinTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				autoCheckin.run();
			}
		}, autoCheckinInterval, autoCheckinInterval);
	}
	private void stopLocalAutoCheckins() {
		if (autoCheckinTimer != null) {
			autoCheckinTimer.purge();
			autoCheckinTimer.cancel();
			autoCheckinTimer = null;
		}
	}

	/**
	 * A cancelled Timer cannot schedule again, so the field is cleared and startCheckinSync builds
	 * a new one.
	 */
	private void cancelCheckinSync() {
		if (checkinTimer != null) {
			checkinTimer.cancel();
			checkinTimer.purge();
			checkinTimer = null;
		}
	}

	/**
	 * Each call drops the pending load and picks the next step. Before the first location result
	 * (_first still true) it goes straight to scheduling. After it, the one-time long request runs
	 * once. After that, a single delayed loadCheckins is scheduled unless paused.
	 */
	private void startCheckinSync() {
		cancelCheckinSync();
		
		if(!doneLongRequest && !_first) {
			processLongRequest();
		} else {
			if(!pause_sync) {
				Log.d("XD", "Start checkin sync");
				checkinTimer = new Timer();
				// One-shot rather than repeating: the next load is scheduled only when this load's
				// reply, error or failure calls back here. If there is no auth token, loadCheckins
				// sends nothing and the cycle stops until something calls startCheckinSync again.
				checkinTimer.schedule(new TimerTask() {
					public void run() {
						context.loadCheckins();
					}
				}, preferences.getInt("checkinReloadInterval", 5000));
			}
		}
	}

	private Timer locateTimer;
	
	private void cancelUserLocate() {
		if (locateTimer != null) {
			locateTimer.cancel();
			locateTimer.purge();
			locateTimer = null;
		}
	}

	/**
	 * Schedules the next locateUser, shorter than the reload interval. With the default 5000 ms
	 * the delay is 0 ms while LocationManager.first is set and 2500 ms afterwards; with 10000 ms
	 * it is 5000 or 7500 ms.
	 */
	private void startUserLocate() {
		Log.d("XD", "Start user locate timer");
		cancelUserLocate();
		locateTimer = new Timer();
		int interval = preferences.getInt("checkinReloadInterval", 5000);
		if (LocationManager.first) {
			interval = interval - 5000;	
		} else {
			interval = interval - 2500;
		}
		locateTimer.schedule(new TimerTask() {
			public void run() {
				context.locateUser();
			}
		}, interval);
	}

	/**
	 * Unlike onDestroy, this also clears the shared location_manager_store.
	 */
	public void close() {
		if (location_manager != null) {
			location_manager.close();
			location_manager_store = null;
		}
	}

	/**
	 * Closes one layer per press, in this order: full-screen photo, info panel (restoring the
	 * buttons and zoom controls), indoor map, and finally the whole task goes to the background.
	 */
	private void handleBack() {
		if (photo_view != null) {
			photo_view.setVisibility(View.GONE);
			map.setVisibility(View.VISIBLE);
			photo_view = null;

		} else if (info_view != null) {
			info_view.setVisibility(View.GONE);
			buttons.setVisibility(View.VISIBLE);
			info_view = null;
			map.setBuiltInZoomControls(true);
			
		} else if (isBradeto) {
			closeBradeto();

		} else {
			moveTaskToBack(true);
		}
	}
	
	/**
	 * The level controls are hidden even when no indoor map finished loading. An indoor map that
	 * is still loading or failed to load is closed too.
	 */
	public void closeBradeto() {
		LinearLayout bradetoLevelControls = (LinearLayout)findViewById(R.id.bradetoLevelControls);
		bradetoLevelControls.setVisibility(View.GONE);		
		if (isBradeto) {
			MapData mapData = bradetoManager.getMapData();
			// Clearing the community drops the indoor drawing. Clearing bradetoLoaded stops later
			// location and checkin results from redrawing indoor pins.
			mapData.clearCommunity();
			isBradeto = false;
			// Resetting lastMapRequest makes the next checkin load fetch everything for the
			// outdoor map; a load in flight is let go so that its reply keeps the reset.
			lastMapRequest = 0;
			checkinRequest = null;
			map.setVisibility(View.VISIBLE);
			bradetoMap.setVisibility(View.GONE);
			bradetoLoaded = false;
		}
	}
	
	/**
	 * isBradeto is set before the community loads. bradetoLoaded only becomes true in
	 * onCommunityChanged.
	 */
	public void showBradeto(int bradetoId) {
		// openCommunity only starts the load. onCommunityChanged or onCommunityError reports the
		// outcome, and the error path closes the view again.
		MapData mapData = bradetoManager.getMapData();
		isBradeto = true;
		mapData.openCommunity(bradetoId);
		map.setVisibility(View.GONE);
		bradetoMap.setVisibility(View.VISIBLE);
	}

	private boolean filterVisible = false;
	private boolean loadTelleniaCheckins = true;
	private boolean loadFacebookCheckins = true;
	private boolean loadFoursquareCheckins = true;
	private boolean loadFriendswhereCheckins = true;
	private boolean closeBradetoOnFail = false;

	/**
	 * commit writes synchronously, so the flags are stored before the next resume reads them.
	 */
	private void saveFilters() {
		preferences.edit()
			.putBoolean("loadTelleniaCheckins", loadTelleniaCheckins)
			.putBoolean("loadFacebookCheckins", loadFacebookCheckins)
			.putBoolean("loadFoursquareCheckins", loadFoursquareCheckins)
			.putBoolean("loadFriendswhereCheckins", loadFriendswhereCheckins)
			.commit();
	}

	/**
	 * Wires the map controls: the locate button, the filter panel toggle, the four network
	 * filters, and the shoutout and checkin buttons. The filter flags must be loaded before this
	 * runs, because it dims disabled filters at once.
	 */
	private void initUI() {
		// init UI
		LinearLayout btn_locate_container = (LinearLayout) findViewById(R.id.btn_locate_container);
		LinearLayout btn_filter_container = (LinearLayout) findViewById(R.id.btn_filter_container);
		final ImageButton btn_filter = (ImageButton) findViewById(R.id.btn_filter);
		final LinearLayout filter = (LinearLayout) findViewById(R.id.filter);
		final ImageButton filter_tellenia = (ImageButton) findViewById(R.id.btn_filter_tellenia);
		final ImageButton filter_facebook = (ImageButton) findViewById(R.id.btn_filter_facebook);
		final ImageButton filter_foursquare = (ImageButton) findViewById(R.id.btn_filter_foursquare);
		final ImageButton filter_friendswhere = (ImageButton) findViewById(R.id.btn_filter_friendswhere);

		btn_locate_container.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(locationStore != null) {
					// center
					MapController controller = map.getController();
					// Location degrees become the map's integer microdegrees: 55.95 × 1E6 gives
					// 55950000.
					GeoPoint gotoLocation = new GeoPoint((int)(locationStore.getLatitude() * 1E6), (int)(locationStore.getLongitude() * 1E6));
					controller.animateTo(gotoLocation);
					controller.setZoom(18);
				}
			}
		});
		// Shows or hides the filter panel and swaps the button icon to match filterVisible.
		btn_filter_container.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(filterVisible) {
					// hide the filter
					filterVisible = false;
					filter.setVisibility(View.GONE);
					btn_filter.setImageResource(R.drawable.map_filter_icon);
				} else {
					// set it visible
					filterVisible = true;
					filter.setVisibility(View.VISIBLE);
					btn_filter.setImageResource(R.drawable.map_filter_icon_active);
				}
			}
		});
		
		if (!loadTelleniaCheckins) {
			filter_tellenia.setAlpha(76); // 30%
		} 
		// Each filter toggle flips its flag, dims the button to 76 of 255 or restores it, asks the
		// overlay to lazy-load again so updateMap applies the new filter, and saves all four
		// flags.
		filter_tellenia.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(loadTelleniaCheckins) {
					// dont include tellenia posts
					loadTelleniaCheckins = false;
					filter_tellenia.setAlpha(76); // 30%
					reloadMap();
					saveFilters();
					map.invalidate();
				} else {
					// include tellenia posts
					loadTelleniaCheckins = true;
					filter_tellenia.setAlpha(255); // 100%
					reloadMap();
					saveFilters();
					map.invalidate();
				}
			}
		});
		if (!loadFacebookCheckins) {
			filter_facebook.setAlpha(76); // 30%
		}
		filter_facebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(loadFacebookCheckins) {
					// dont include facebook posts
					loadFacebookCheckins = false;
					filter_facebook.setAlpha(76); // 30%
					reloadMap();
					saveFilters();
				} else {
					// include facebook posts
					loadFacebookCheckins = true;
					filter_facebook.setAlpha(255); // 100%
					reloadMap();
					saveFilters();
					
				}
			}
		});

		if (!loadFoursquareCheckins) {
			filter_foursquare.setAlpha(76); // 30%
		}
		filter_foursquare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(loadFoursquareCheckins) {
					// dont include foursquare posts
					loadFoursquareCheckins = false;
					filter_foursquare.setAlpha(76); // 30%
					reloadMap();
					saveFilters();
				} else {
					// include foursquare posts
					loadFoursquareCheckins = true;
					filter_foursquare.setAlpha(255); // 100%
					reloadMap();
					saveFilters();
					
				}
			}
		});

		if (!loadFriendswhereCheckins) {
			filter_friendswhere.setAlpha(76); // 30%
		}
		filter_friendswhere.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(loadFriendswhereCheckins) {
					// dont include friendswhere posts
					loadFriendswhereCheckins 	= false;
					filter_friendswhere.setAlpha(76); // 30%
					reloadMap();
					saveFilters();
				} else {
					// include friendswhere posts
					loadFriendswhereCheckins = true;
					filter_friendswhere.setAlpha(255); // 100%
					reloadMap();
					saveFilters();
				}
			}
		});
		
		Button button_shoutout = (Button) findViewById(R.id.button_shoutout);
		Button button_checkin = (Button) findViewById(R.id.button_checkin);

		final MapActivity activity = this;
		
		button_shoutout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both buttons need a location fix. Shoutouts open CheckinActivity at that
				// position; checkins go through LocationPickerActivity first.
				if(latestLocation == null) {
					Toast.makeText(activity, "Still trying to locate you. Hang tight!", 1100).show();

				} else {
					Intent checkin_intent = new Intent(activity, CheckinActivity.class);
					checkin_intent.putExtra("checkinType", CheckinActivity.Type.SHOUTOUT.ordinal());
					checkin_intent.putExtra("checkinLatitude", latestLocation.getLatitude());
					checkin_intent.putExtra("checkinLongitude", latestLocation.getLongitude());
					startActivityForResult(checkin_intent, 0);
				}
			};
		});
		
		button_checkin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(latestLocation == null) {
					Toast.makeText(activity, "Still trying to locate you. Hang tight!", 1100).show();
				} else {
					Intent checkin_intent = new Intent(activity, LocationPickerActivity.class);
					checkin_intent.putExtra("checkinType", CheckinActivity.Type.CHECKIN.ordinal());
					checkin_intent.putExtra("checkinLatitude", latestLocation.getLatitude());
					checkin_intent.putExtra("checkinLongitude", latestLocation.getLongitude());
					
					activity.hideLoading();
					startActivityForResult(checkin_intent, 0);
				}
			};
		});
		
	}

	private boolean updatingLocation = false;
	/**
	 * Asks for one location fix and re-arms the locate timer, so fixes repeat until onPause or
	 * onDestroy cancels the timer. While a request is still outstanding, it only re-arms the
	 * timer, so at most one locate runs at a time.
	 */
	private void locateUser() {
		if (updatingLocation) {
			startUserLocate();
			return;
		}
		updatingLocation = true;
		// Both callbacks clear updatingLocation so that the next timer tick may locate again.
		location_manager.locate(new LocationManager.LocationManagerListener() {
			@Override
			public void didDetectLocation(Loc8rLocation location) {
				latestLocation = location;
				locationStore = location;
				// Once an indoor map has loaded, the user's marker there moves with each fix as
				// well.
				if (bradetoLoaded) {
					updateMicellloMap();
				}
				updateUserPin();
				// The first location result, success or failure, triggers the first checkin load,
				// once the map has its size. That load then starts the reload cycle.
				if(_first) {
					map.post(firstLoad);
					_first = false;
				}
				
				updatingLocation = false;
			}
			@Override
			public void failedToDetectLocation() {
				updatingLocation = false;
				// After a failed first locate, the first checkin load still runs. Later failures
				// show a toast only while the location manager is running.
				if(_first) {
					map.post(firstLoad);
					_first = false;
				} else {
					if (location_manager != null && location_manager.isRunning()) {
						Toast.makeText(context, "Failed to get your location", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		startUserLocate(); //start locate timer
	}

	/**
	 * Merges a batch of checkins so that each sender keeps only its latest checkin per network,
	 * then rebuilds checkins from the index. Example: A (no network, userid 7), B (network
	 * facebook, network_id x9), C (no network, userid 7) gives local {7: C}, facebook {x9: B}, and
	 * checkins becomes [C, B].
	 */
	private void updateCheckins(JsonArray new_checkins) {
		Iterator<JsonElement> checkin_iterator = new_checkins.iterator();
		if(indexedCheckins == null)
			indexedCheckins = new JsonObject();
		
		while (checkin_iterator.hasNext()) {
			JsonObject checkin = checkin_iterator.next().getAsJsonObject();
			
			// A missing or JSON-null network groups the checkin under "local". This network field
			// is separate from the checkin_network field that updateMap filters on.
			String network = "local";
			if(checkin.get("network") == null || checkin.get("network").isJsonNull()) {
				network = "local";
			} else {
				network = checkin.get("network").getAsString();
			}

			// Initialise network map if necessary
			JsonObject networkArray;
			if(indexedCheckins.get(network) == null) {
				networkArray = new JsonObject();
			} else {
				networkArray = indexedCheckins.get(network).getAsJsonObject();
			}

			// Insert the checkin into the network map
			String lookup;
			// network_id is the key when present, otherwise userid, which must then exist.
			if(checkin.get("network_id") == null || checkin.get("network_id").isJsonNull()) {
				lookup = checkin.get("userid").getAsString();
			} else {
				lookup = checkin.get("network_id").getAsString();
			}
			
			// JsonObject.add replaces an existing key, so a later checkin from the same key
			// overwrites the earlier one.
			networkArray.add(lookup, checkin);
			indexedCheckins.add(network, networkArray);
		}
		
		// Build up the checkin array
		Set<Map.Entry<String, JsonElement>> indexedNetworkCheckins = indexedCheckins.entrySet();
		Iterator<Map.Entry<String, JsonElement>> networkIterator = indexedNetworkCheckins.iterator();
		
		// Rebuilt from scratch each time, so updateMap and updateMicellloMap always see the merged
		// set.
		checkins = new JsonArray();
		while (networkIterator.hasNext()) {			
			Set<Map.Entry<String, JsonElement>> indexNetworkUserCheckins = networkIterator.next().getValue().getAsJsonObject().entrySet();
			Iterator<Map.Entry<String, JsonElement>> networkUsersIterator = indexNetworkUserCheckins.iterator();

			while(networkUsersIterator.hasNext()) {
				JsonObject checkin = networkUsersIterator.next().getValue().getAsJsonObject();
				checkins.add(checkin);
			}
		}
	}

	/**
	 * Redraws the user's pin and, when ads are on, requests ads around the user. It reads
	 * locationStore, so it is only called after the location callback has stored a fix.
	 */
	private void updateUserPin() {
		final double lat = locationStore.getLatitude();
		final double lng = locationStore.getLongitude();
		
		//update Adwhere pins
		if (adRadius != 0) {
			AdwhereManager.getAds(lat, lng, AdwhereManager.COUNT, adRadius, new AdwhereManager.AdsUpdateListener() {
				
				@Override
				public void onAdsUpdated(ArrayList<AdwhereZone> arrayList) {
					// ready to render
					if(arrayList == null) return;
					
					// The ad overlay and its tap handler are made once, on the first response, and
					// kept for later responses.
					if (ppio == null) {
						Drawable markerCandy = getApplicationContext().getResources().getDrawable(R.drawable.pin_ad);
						ppio = new PhotoPinItemizedOverlay(markerCandy);
						// show ad only when it is tapped
						ppio.setOnTapCallback(new PhotoPinItemizedOverlay.OnTapCallback() {
							@Override
							public void doOnTap(int i) {
								// Tapping an ad pin fills the bubble from that item, anchors the
								// bubble at the pin's point, centres the map there and shows the
								// bubble.
								PhotoPinOverlayItem item = ppio.getItem(i);
								GeoPoint gp = item.getPoint();
								
								if (gp != null) {
									((TextView) bubbleViewAd.findViewById(R.id.textViewName)).setText(item.getTitle());
									((TextView) bubbleViewAd.findViewById(R.id.textViewBody)).setText(item.getSnippet());
			
									ImageView imageViewLogo = (ImageView) bubbleViewAd.findViewById(R.id.imageViewLogo);
									imageViewLogo.setBackgroundDrawable((item.getPhoto() != null ? new BitmapDrawable(item.getPhoto()) : defaultAdLogo));
									
									ImageView imageViewPicture = (ImageView) bubbleViewAd.findViewById(R.id.imageViewPicture);
									imageViewPicture.setImageBitmap((item.getPicture() != null ? AdwhereManager.hashMapBitmap.get(item.getPicture()) : null));
									
									MapView.LayoutParams geoLP = (MapView.LayoutParams) bubbleViewAd.getLayoutParams();
									geoLP.point = gp;
									geoLP.alignment = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
									
									if (map.getChildCount() > 0) {
										map.updateViewLayout(bubbleViewAd, geoLP);
									}
									map.getController().animateTo(gp);
									bubbleViewAd.setVisibility(View.VISIBLE);
								}
							}
						});
					}
					
					Iterator<AdwhereZone> iterator = arrayList.iterator();
					while (iterator.hasNext()) {
						AdwhereZone place = iterator.next();
						if (place != null) {
							if (!ppio.isItemAlreadyAdded(place.id)) { 
									// The snippet is the first ad's body, or the zone address when
									// the zone has no ads; the picture is the first ad's image or
									// null.
									ppio.addOverlayItem(place.id, place.geoPoint, 
										place.name, 
										(place.ads.isEmpty() ? place.address : place.ads.get(0).body), 
										AdwhereManager.hashMapBitmap.get(place.logo),
										(place.ads.isEmpty() ? null : place.ads.get(0).image));
							}
						}
					}
					
					// The overlay joins the map only once it has items and only if it is not
					// already in the overlay list.
					if (ppio.size() > 0 && !map.getOverlays().contains(ppio))
						map.getOverlays().add(ppio);
					
					/* banner */
					if (!arrayList.isEmpty()) {
						// The banner always shows the first zone of the latest response, and its
						// tap target moves with it.
						AdwhereZone zone = arrayList.get(0);
						((TextView) bannerViewAd.findViewById(R.id.textViewName)).setText(zone.name);
						((TextView) bannerViewAd.findViewById(R.id.textViewBody)).setText((zone.ads.isEmpty() ? zone.address : zone.ads.get(0).body));
						ImageView imageViewLogo = (ImageView) bannerViewAd.findViewById(R.id.imageViewLogo);
						imageViewLogo.setBackgroundDrawable(((AdwhereManager.hashMapBitmap.get(zone.logo) != null) ? new BitmapDrawable(AdwhereManager.hashMapBitmap.get(zone.logo)) : defaultAdLogo));
						gpAd = zone.geoPoint;
						bannerViewAd.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		
		
		GeoPoint location_point = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
		
		// remove previous "you"
		if (meOverlay != null) {
			map.getOverlays().remove(meOverlay);
		}

		// A fresh overlay each time, because the old one was removed above; only the newest
		// position is shown.
		meOverlay = new MapOverlay(context, map);
		
		Drawable marker_you = meOverlay.getMarker(R.drawable.map_user_you);
		MapOverlayMarker marker_you_overlay = new MapOverlayMarker(location_point, "you", "you", marker_you, null, context, null, null);

		meOverlay.addOverlayItem(marker_you_overlay);
		meOverlay.populateNow();
		map.getOverlays().add(meOverlay);		
		map.invalidate();

		// Only the first fix moves the camera; later fixes move the pin without moving the view.
		if (first) {
			// go to location;
			MapController map_controller = map.getController();
			map_controller.setCenter(location_point);
			map_controller.setZoom(16);
			first = false;
		}
	}
	
	private boolean _first = true;
	/** The first checkin load, posted to the map so that it runs once the map has its size. */
	private final Runnable firstLoad = new Runnable() {
		public void run() {
			loadCheckins();
		}
	};
	ServerRequest checkinRequest;
	/**
	 * Starts one checkin load on a background thread for the visible map area. The reply merges
	 * checkins, may offer a nearby indoor map, redraws both maps and schedules the next load.
	 */
	private void loadCheckins() {
		if(bradetoLoaded) {
			updateMicellloMap();
		}
		
		Log.d("XD", "Load checkins");
		new Thread(new Runnable() {
			public void run() {

				// Without an auth token nothing is sent, and the reload cycle does not reschedule
				// itself.
				if(Auth.instance().token() != null) {
					Integer latspan = map.getLatitudeSpan();
					Integer lonspan = map.getLongitudeSpan();
					GeoPoint map_center = map.getMapCenter();
					// Bounds are the centre plus or minus half the span, in microdegrees. Centre
					// latitude 55950000 with span 20000 gives maxlat 55960000 and minlat 55940000,
					// sent as 55.96 and 55.94. An odd span loses a microdegree to integer
					// division.
					Integer maxlat = map_center.getLatitudeE6() + (latspan / 2);
					Integer maxlon = map_center.getLongitudeE6() + (lonspan / 2);
					Integer minlat = map_center.getLatitudeE6() - (latspan / 2);
					Integer minlon = map_center.getLongitudeE6() - (lonspan / 2);

					// The request is kept in checkinRequest so that the reply can tell whether a
					// reset happened while it was out.
					checkinRequest = new ServerRequest()
					.path("checkin.json")
					.method(ServerRequest.Method.GET)
					.param("maxlat", Double.toString(maxlat/1E6))
					.param("maxlon", Double.toString(maxlon/1E6))
					.param("minlat", Double.toString(minlat/1E6))
					.param("minlon", Double.toString(minlon/1E6))
					.param("since", lastMapRequest+"")
					.param("zoom", map.getZoomLevel()+"");

					if(locationStore != null) {
						checkinRequest.param("lat", Double.toString(locationStore.getLatitude()));
						checkinRequest.param("lng", Double.toString(locationStore.getLongitude()));
					}
					
					// Indoor map pins are requested on every load until a response has returned a
					// non-empty "bradeto" array.
					if(!hasBradetoPins) {
						checkinRequest.param("load_bradeto", "1");
					}

					if(preferences.getBoolean("enableTracking", false)) {
						checkinRequest.param("tracking_enabled", "1");
					}

					checkinRequest.listener(new ServerRequest.ServerRequestListener() {
						
						@Override
						public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
							// Replies that are not JSON objects change nothing and do not schedule
							// another load.
							if(response.isJsonObject()) {
								JsonObject _response = response.getAsJsonObject();

								if(_response.get("checkins") != null && _response.get("checkins").isJsonArray()) {
									updateCheckins(_response.get("checkins").getAsJsonArray());
								}
								
								if(_response.get("bradeto") != null && _response.get("bradeto").isJsonArray() && _response.get("bradeto").getAsJsonArray().size() > 0) {
									bradetoMaps = _response.get("bradeto").getAsJsonArray();
									hasBradetoPins = true;
								}
								
								// Only one indoor-map prompt can be open at a time. bradetoAlert
								// is reset to null by both buttons.
								if (_response.get("nearby_bradeto") != null && _response.get("nearby_bradeto").isJsonObject() && bradetoAlert == null) {
									// A new venue id always prompts; the same id prompts again
									// only after 86400 seconds, one day, since the last prompt.
									// Example: the last prompt at t=1000 for id 5 means id 5 stays
									// quiet until t is past 87400.
									if(_response.get("nearby_bradeto").getAsJsonObject().get("micelloid").getAsInt() != lastFoundBradetoMapId || lastBradetoAlert < (int)(System.currentTimeMillis() / 1000L) - 86400) {
										preferences.edit().putInt("lastFoundBradetoMapId", _response.get("nearby_bradeto").getAsJsonObject().get("micelloid").getAsInt()).commit();
										lastFoundBradetoMapId = _response.get("nearby_bradeto").getAsJsonObject().get("micelloid").getAsInt();
										lastBradetoAlert = (int)(System.currentTimeMillis() / 1000L);
										bradetoAlert = new AlertDialog.Builder(context)
										.setMessage("We found you "+_response.get("nearby_bradeto").getAsJsonObject().get("name").getAsString()+". Do you wish to view an indoor map?")
										.setTitle("Indoor Map")
										.setPositiveButton("View Map", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Clearing lastMapRequest and checkinRequest makes
												// the following load fetch everything, and keeps the
												// in-flight reply from writing a new time over the
												// reset.
												lastMapRequest = 0;
												checkinRequest = null;
												showBradeto((int)lastFoundBradetoMapId);
												loadCheckins(); //load new checkins
												bradetoAlert = null;
											}
										})
										.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												bradetoAlert = null;
											}
										}).show();
									}
								}

								if(bradetoLoaded) {
									updateMicellloMap();
								}
								
								// The friend overlay is lazy-loaded again, so updateMap draws the
								// merged checkins.
								reloadMap();
								updateBradetoPins();

								// Start sync
								startCheckinSync();
								// Update last request time, unless it was reset while this request was out
								if (request == checkinRequest) {
									lastMapRequest = (int)(System.currentTimeMillis() / 1000L);
								}
								// Reset request
								checkinRequest = null;

							}
						}

						@Override
						public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
							// On the first error there is no data yet, so an empty set is
							// installed and drawn to let the map render without pins.
							if(checkins == null) {
								checkins = new JsonArray();
								if(bradetoLoaded) {
									updateMicellloMap();
								} else {
									reloadMap();
								}
							}

							// Reset the request
							checkinRequest = null;
							
							// On error run sync anyway
							startCheckinSync();
						}

						@Override
						public void serverRequestDidFail() {
							// A failed request clears checkinRequest just as a reply does, so the
							// next load starts fresh.
							checkinRequest = null;
							Log.d("xd", "request failed");
							// When closeBradetoOnFail is set, a failed load also closes the indoor
							// map and clears the flag.
							if (closeBradetoOnFail) {
								closeBradeto();
								closeBradetoOnFail = false;
							}
							
							// On error run sync anyway
							startCheckinSync();
						}
					}).execute();
				}
			}
		}).start();
	}

	private boolean doingLongRequest = false;
	/**
	 * Runs the one-time full fetch from network_checkins.json. doingLongRequest keeps a second
	 * call from starting it twice. Every outcome, including the skip when facebook is off, sets
	 * doneLongRequest and returns to startCheckinSync, which then schedules normal reloads.
	 */
	private void processLongRequest() {
		if(!doingLongRequest) {
			doingLongRequest = true;

			if(db.networkEnabled("facebook") == false) {
				doneLongRequest = true;
				startCheckinSync();
			} else {
				// Do a full sync for your first request
				new Thread(new Runnable() {
					public void run() {

						ServerRequest request = new ServerRequest()
						.path("network_checkins.json")
						.method(ServerRequest.Method.GET);

						// ref=facebook limits the full sync to that network.
						request = request.param("ref", "facebook");
						
						request.listener(new ServerRequest.ServerRequestListener() {
							@Override
							public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
								doneLongRequest = true;
								doingLongRequest = false;
								
								// Only an array reply is merged; any other reply still ends the
								// long request.
								if(response.isJsonArray()) {
									updateCheckins(response.getAsJsonArray());
									reloadMap();
								}

								// Start sync
								startCheckinSync();
							}

							@Override
							public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
								doingLongRequest = false;
								doneLongRequest = true;
								startCheckinSync();
							}

							@Override
							public void serverRequestDidFail() {
								doingLongRequest = false;
								doneLongRequest = true;
								startCheckinSync();
							}
						});
						request.execute();
					}
				}).start();
			}
		}
	}

	private void showBradetoDirections(JsonObject destinationCheckin) {
	}
	
	/**
	 * Removes every annotation layer from the indoor map data. Any exception ends the clearing
	 * quietly and leaves the remaining layers in place.
	 */
	private void clearBradetoMap() {
		MapData mapData = bradetoManager.getMapData();
		try {
			List<AnnotationLayer> layers = mapData.getLayerList();
			Iterator<AnnotationLayer> layer_iterator = layers.iterator();
			while (layer_iterator.hasNext()) {
				AnnotationLayer layer = layer_iterator.next();
				Log.d("XD", "Bradeto Layer: "+layer.getName());
				mapData.removeLayer(layer);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Rebuilds the single friend-pin layer on the indoor map. The user's own pin is added once a
	 * location has been detected. All existing layers are cleared just before adding
	 * the new one, so pins never stack up across calls.
	 */
	private void updateMicellloMap() {
		// The user's marker carries the String "user" as its detail, and each friend marker
		// carries its checkin JsonObject, which is what the indoor click listener in onResume
		// passes to showInfo.
		MapData mapData = bradetoManager.getMapData();
		AnnotationLayer annotationLayer = new AnnotationLayer(BRADETO_FRIEND_PIN_LAYER, "you");

		MarkerOverlay marker = new MarkerOverlay();
		MLatLonPoint point = (locationStore == null) ? null : new MLatLonPoint(locationStore.getLatitude(), locationStore.getLongitude());
		MarkerIcon drawable = new MarkerIcon(context.getResources().getDrawable(R.drawable.map_user_you), 27, 75);
		marker.setDetail(6, "user");
		marker.setImageCustom(drawable);
		marker.setLocation(point);
		// With no fix yet, the point is null and the user's marker is left out of the layer.
		if (point != null) annotationLayer.addAnnotation(marker);
		
		if (checkins != null) {

			Iterator<JsonElement> checkin_iterator = checkins.iterator();
			while (checkin_iterator.hasNext()) {
				JsonObject checkin = checkin_iterator.next().getAsJsonObject();

				JsonObject user = ((checkin.get("user") == null || checkin.get("user").isJsonNull()) ? null : checkin.get("user").getAsJsonObject());
				JsonObject profile = ((user == null || user.get("profile") == null || user.get("profile").isJsonNull()) ? null : user.get("profile").getAsJsonObject());

				String profile_photo = ((profile == null || profile.get("profile_photo_url")== null|| profile.get("profile_photo_url").isJsonNull()) ? null : profile.get("profile_photo_url").getAsString());

				MarkerOverlay marker_pin = new MarkerOverlay();
				BradetoMapMarker marker_pin_overlay = new BradetoMapMarker(this,profile_photo);
				// Each checkin must have latitude and longitude; there is no null check here.
				MLatLonPoint point_pin = new MLatLonPoint(checkin.get("latitude").getAsDouble(), checkin.get("longitude").getAsDouble());
				marker_pin.setDetail(6, checkin);
				marker_pin.setImageCustom(marker_pin_overlay);
				marker_pin.setLocation(point_pin);
				annotationLayer.addAnnotation(marker_pin);
			}
		}
		//show friends pins
		clearBradetoMap();
		mapData.addLayer(annotationLayer);
		annotationLayer.show();
	}
	private void preInitBradetoLevels() {
		ImageButton bradetoLevelUpBtn = (ImageButton)findViewById(R.id.bradetoLevelUpBtn);
		ImageButton bradetoLevelDownBtn = (ImageButton)findViewById(R.id.bradetoLevelDownBtn);
		bradetoLevelUpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves up one level unless already on the last index. Both buttons assume a
				// drawing has set currentBradetoMapLevels.
				if (currentBradetoMapLevelIndex != currentBradetoMapLevels.size() - 1) {
					currentBradetoMapLevelIndex = currentBradetoMapLevelIndex + 1;
					MapData mapData = bradetoManager.getMapData();
					mapData.setLevel(currentBradetoMapLevels.get(currentBradetoMapLevelIndex).getLevelId());
				}
			}
		});
		bradetoLevelDownBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentBradetoMapLevelIndex != 0) {
					currentBradetoMapLevelIndex = currentBradetoMapLevelIndex - 1;
					MapData mapData = bradetoManager.getMapData();
					mapData.setLevel(currentBradetoMapLevels.get(currentBradetoMapLevelIndex).getLevelId());
				}
			}
		});
	}
	/**
	 * Called on the UI thread from onCommunityChanged. The isBradeto check keeps the controls
	 * hidden when a change arrives after closeBradeto.
	 */
	private void initBradetoLevels() {
		if (isBradeto) {
			LinearLayout levels = (LinearLayout)findViewById(R.id.bradetoLevelControls);
			levels.setVisibility(View.VISIBLE);
		}
	}

	private boolean pinsAdded = false;
	/**
	 * Indoor-map venue pins show only at zoom 10 or closer. pinsAdded records whether
	 * bradetoOverlay is in the map's overlay list, so it is never added twice or removed when
	 * absent.
	 */
	private void updateBradetoPins() {
		if(bradetoMaps != null) {
			// Below zoom 10 the venue pins are taken off and nothing is built. At 10 or closer
			// they are put back if they were removed.
			if(map.getZoomLevel() < 10) {
				if(bradetoOverlay != null && pinsAdded) {
					map.getOverlays().remove(bradetoOverlay);
					pinsAdded = false;
				}
				return;
			} else {
				if(bradetoOverlay != null && !pinsAdded) {
					map.getOverlays().add(bradetoOverlay);
					pinsAdded = true;
				}
			}

			// The overlay is built once from bradetoMaps. Once bradetoOverlay is set, later
			// "bradeto" arrays do not rebuild it.
			if(bradetoOverlay == null) {
				// Each venue needs type, latitude, longitude and micelloid fields; a missing one
				// throws here.
				Iterator<JsonElement> pin_iterator = bradetoMaps.iterator();

				MapOverlay newBradetoOverlay = new MapOverlay(this, map);

				Drawable marker_bradeto = newBradetoOverlay.getMarker(R.drawable.bradeto_pin_generic);
				Drawable marker_bradeto_airport = newBradetoOverlay.getMarker(R.drawable.bradeto_pin_airport);
				Drawable marker_bradeto_shopping = newBradetoOverlay.getMarker(R.drawable.bradeto_pin_shop_mall);
				@SuppressWarnings("unused")
				Drawable marker_bradeto_other = newBradetoOverlay.getMarker(R.drawable.pin_uoe);

				while(pin_iterator.hasNext()) {
					JsonObject pin = pin_iterator.next().getAsJsonObject();
					Drawable pin_image;
					pin_image = marker_bradeto;
					// The server's "type" is matched against the ordinal of BradetoPinType:
					// Default 0, Airport 1, Shopping 2. Reordering the enum changes which icon
					// each venue gets. Any other value keeps the generic pin.
					if (pin.get("type").getAsInt() == BradetoPinType.Shopping.ordinal()) {
						pin_image = marker_bradeto_shopping;
					}
					if (pin.get("type").getAsInt() == BradetoPinType.Airport.ordinal()) {
						pin_image = marker_bradeto_airport;
					}
					// The title "bradeto" and the micelloid snippet are what showInfo reads to
					// open the indoor map for a tapped venue.
					MapOverlayMarker overlay = new MapOverlayMarker(new GeoPoint((int)(pin.get("latitude").getAsDouble() * 1E6), (int)(pin.get("longitude").getAsDouble() * 1E6)), "bradeto", pin.get("micelloid").getAsString(), pin_image, null, this, null, null);
					newBradetoOverlay.addOverlayItem(overlay);
				}
				newBradetoOverlay.populateNow();

				if(bradetoOverlay != null) {
					map.getOverlays().remove(bradetoOverlay);
				}

				bradetoOverlay = newBradetoOverlay;
				map.getOverlays().add(bradetoOverlay);
				pinsAdded = true;

				map.invalidate();
				System.gc();
			}
		}
	} 

	/**
	 * Asks the friend overlay to run its lazy-load callback, which lands in updateMap with the
	 * current visible corners.
	 */
	private void reloadMap() {
		friendManagedOverlay.invokeLazyLoad(0L);
	}

	/**
	 * Returns marker items for the checkins to draw in the given area. Photo-less checkins are in
	 * the list on return; the others are appended later from the photo loader's callbacks.
	 */
	private List<ManagedOverlayItem> updateMap(final GeoPoint topLeft,  final GeoPoint bottomRight) {
		// Synchronized because the photo callbacks append to this list after the method has
		// returned.
		final List<ManagedOverlayItem> items = Collections.synchronizedList(new ArrayList<ManagedOverlayItem>());
		// Empty or not yet loaded checkins give an empty list.
		if(checkins == null || checkins.size() == 0) {
			return items;
		}
		final Iterator<JsonElement> checkin_iterator = checkins.iterator();

		final MapOverlay newFriendOverlay = new MapOverlay(context, map);
		final Drawable marker = newFriendOverlay.getMarker(R.drawable.pin_background);

		// The two default profile bitmaps are decoded once per call and shared by every marker
		// built in it.
		Bitmap defaultTelleniaProfileimg = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_tellenia_profilephoto);
		Bitmap defaultFriendswhereProfileimg = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_friendswhere_profilephoto);

		while (checkin_iterator.hasNext()) {
			JsonObject _checkin;

			// A non-object element ends the loop, so checkins after it are not drawn in this pass.
			try {
				_checkin = checkin_iterator.next().getAsJsonObject();
				if (_checkin == null)
					break;
			} catch(Exception e) { 
				//break out of loop
				break;
			}
			final JsonObject checkin = _checkin;

				// Inside means between the corners: topLeft is the north-west corner, so latitude
				// must fall between its value and bottomRight's, and longitude between topLeft's
				// and bottomRight's. Example: corners 55960000/-3200000 and 55940000/-3180000
				// include 55.95, -3.19 (55950000, -3190000).
				int latitude = (int)(checkin.get("latitude").getAsDouble() * 1E6);
				int longitude = (int)(checkin.get("longitude").getAsDouble() * 1E6);

				// only checkins inside the visible area, unless zoomed far out
				if (map.getZoomLevel() <= 2 || (latitude <= topLeft.getLatitudeE6() && latitude >= bottomRight.getLatitudeE6() && longitude >= topLeft.getLongitudeE6() && longitude <= bottomRight.getLongitudeE6())) {
					// _continue turning false means the checkin is drawn. A checkin is drawn only
					// when the filter for its checkin_network is on. A missing or null
					// checkin_network counts as the tellenia filter, and any other network
					// string is never drawn.
					boolean _continue = true;

					if (loadTelleniaCheckins &&
							((checkin.get("checkin_network") == null || checkin.get("checkin_network").isJsonNull())
									)) {
						_continue  = false;
					}
					if (loadFacebookCheckins &&
							(checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive() && checkin.get("checkin_network").getAsString().equals("facebook")
									)) {
						_continue = false;
					}
					if (loadFoursquareCheckins && 
							(checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive() && checkin.get("checkin_network").getAsString().equals("foursquare")
									)) {
						_continue = false;
					}
					if (loadFriendswhereCheckins &&
							(checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive() && checkin.get("checkin_network").getAsString().equals("friendswhere")
									)) {
						_continue = false;
					}
					if(_continue == false) {
						JsonObject user = ((checkin.get("user") == null || checkin.get("user").isJsonNull()) ? null : checkin.get("user").getAsJsonObject());
						JsonObject profile = ((user == null || user.get("profile") == null || user.get("profile").isJsonNull()) ? null : user.get("profile").getAsJsonObject());

						final GeoPoint checkin_point =  new GeoPoint((int)(checkin.get("latitude").getAsDouble() * 1E6), (int)(checkin.get("longitude").getAsDouble() * 1E6));

						String profile_photo = null;
						if(profile != null && profile.get("profile_photo_url")!= null && !profile.get("profile_photo_url").isJsonNull()) {
							profile_photo = profile.get("profile_photo_url").getAsString();
						}

						// Checkins without a profile photo get the default image at once. Others
						// are added from the photo loader's callback into the same list, which then
						// asks the map for a draw so that the overlay takes them in.
						if(profile_photo == null) {
							// Every marker has the title "title" and the checkin id, or null, as
							// its snippet; the checkin itself is passed along, which lets showInfo
							// open it without a server call.
							items.add(new ManagedOverlayMarker(checkin_point, "title", (checkin.get("id") == null || checkin.get("id").isJsonNull()) ? null : checkin.get("id").getAsString(), marker, checkin, this.context, null, defaultTelleniaProfileimg));

						} else {
							BaseActivity.drawableManager().fetchDrawableOnThread(profile_photo, null, new DrawableManager.DrawableLoadedListener() {
								@Override
								public void drawableDidLoad(Bitmap drawable) {
									items.add(new ManagedOverlayMarker(checkin_point, "title", (checkin.get("id") == null || checkin.get("id").isJsonNull()) ? null : checkin.get("id").getAsString(), marker, checkin, context, null, drawable));
									map.invalidate();
								}
								@Override
								public void drawableLoadFailed() {
									// When the photo fails to load, the default image is chosen by
									// the network field, friendswhere or not. This path reads id
									// without a null check.
									if (checkin.get("network") != null && !checkin.get("network").isJsonNull() && checkin.get("network").getAsString().equals("friendswhere")) {
										items.add(new ManagedOverlayMarker(checkin_point, "title", (checkin.get("id") == null || checkin.get("id").isJsonNull()) ? null : checkin.get("id").getAsString(), marker, checkin, context, null, defaultFriendswhereProfileimg));
									} else{
										items.add(new ManagedOverlayMarker(checkin_point, "title", checkin.get("id").getAsString(), marker, checkin, context, null, defaultTelleniaProfileimg));
									}
									map.invalidate();
								}
							});
						}
				
					}
				}				
		}

		if(checkinReloadDurationTimer != null) {
			checkinReloadDurationTimer.cancel();
			checkinReloadDurationTimer = null;
			Log.d("XD", "FINISH CHECKIN RELOAD - "+checkinReloadDuration+" / "+(checkinReloadDuration / 1000));
		}

		return items;
	}

	/* Info View */
	public void showInfo(OverlayItem item) {
		showInfo(item, null);
	}
	
	/**
	 * Chooses what a tap opens. A venue pin opens its indoor map; the user's pin opens the profile
	 * screen; a checkin marker or a given JsonObject fills the info panel directly; anything else
	 * fetches checkin info by the item's snippet.
	 */
	public void showInfo(OverlayItem item, JsonObject info) {

		if(item != null && item.getTitle() == "bradeto") {
			// The snippet holds the micelloid set in updateBradetoPins. Parsing through double
			// accepts values such as "12.0" before the int cast.
			showBradeto((int)Double.parseDouble(item.getSnippet()));
			lastMapRequest = 0; //reload checkins
			// Dropping the in-flight request stops its reply from writing a new time over the
			// reset.
			checkinRequest = null;
		} else if (item != null && item.getSnippet() == "you") {
			Intent location_intent = new Intent(this, UserProfileActivity.class);
			startActivityForResult(location_intent, 1);
		} else {
			//show info box with users 'details
			if (item != null && item.getClass().equals(ManagedOverlayMarker.class) && ((ManagedOverlayMarker)item).info.getClass().equals(JsonObject.class)) {
				displayInfo(((ManagedOverlayMarker)item).info);
			} else if (info != null) {
				displayInfo(info);
			} else {
				// Reached when the item has no JsonObject and no info was given; the snippet is
				// taken as the checkin id for the info request.
				String checkin_id = (item == null) ? info.get("id").getAsString() : item.getSnippet();
				new ServerRequest()
				.method(ServerRequest.Method.GET)
				.path("checkin/"+checkin_id+"/info.json")
				.listener(new ServerRequest.ServerRequestListener() {
					@Override
					public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
						JsonObject checkin = response.getAsJsonObject();
						displayInfo(checkin);
					}
					
					@Override
					public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
					}
					
					@Override
					public void serverRequestDidFail() {
					}
				})
				.execute();
			}
		}
	}
	
	/**
	 * Fills and shows the info panel for one checkin and wires its buttons. The checkin must have
	 * a user with a profile object; both are read without null checks.
	 */
	private void displayInfo(final JsonObject checkin) {
		map.setBuiltInZoomControls(false);

		info_view = (LinearLayout) findViewById(R.id.info);
		buttons = (LinearLayout) findViewById(R.id.buttons);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The panel opens and the main buttons hide only if the panel was closed; a second tap
		// just refills it.
		if(info_view.getVisibility() == View.GONE) {
			info_view.setVisibility(View.VISIBLE);
			buttons.setVisibility(View.GONE);
		}

		Button btn_locationinfo = (Button) findViewById(R.id.btn_locationinfo);

		LinearLayout info_loading = (LinearLayout) findViewById(R.id.info_loading);
		LinearLayout info_content = (LinearLayout) findViewById(R.id.info_content);
		// The loading view is shown first and swapped for the content at the end of this method.
		// Images arrive later from their loaders.
		info_loading.setVisibility(View.VISIBLE);
		info_content.setVisibility(View.GONE);

		JsonObject user = checkin.get("user").getAsJsonObject();
		JsonObject user_profile = user.get("profile").getAsJsonObject();

		final TextView name = (TextView) context.findViewById(R.id.lbl_name);
		final TextView latest_place = (TextView) context.findViewById(R.id.lbl_latestcheckin_place);
		final TextView lbl_lastcheckin_comment = (TextView) context.findViewById(R.id.lbl_lastcheckin_coment);
		final ImageView photo_thumb = (ImageView) context.findViewById(R.id.lastcheckin_photo);
		final ImageView user_photo = (ImageView) context.findViewById(R.id.lastcheckin_user_photo);
		user_photo.setImageResource(android.R.color.transparent);
		
		final Button btn_getdirections = (Button) context.findViewById(R.id.btn_getdirections);
		Button btn_viewprofile = (Button) context.findViewById(R.id.btn_viewprofile);
		Button btn_checkin = (Button) context.findViewById(R.id.btn_checkin);
		Button btn_shoutout = (Button) context.findViewById(R.id.btn_shoutout);

		int intType = 0;
		if (checkin.get("type") != null && !checkin.get("type").isJsonNull()) {
			intType = checkin.get("type").getAsInt();
		}
		// The type is an ordinal of CheckinActivity.Type; a missing or null type counts as 0.
		CheckinActivity.Type type = CheckinActivity.Type.values()[intType];

		String _name = "";
		String _place_name = "";
		String _comment = "";

		// First and last names are joined with a space. With only a last name, the text starts
		// with that space.
		if (user_profile.get("firstname") != null && !user_profile.get("firstname").isJsonNull()) {
			_name += user_profile.get("firstname").getAsString();
		}
		if (user_profile.get("lastname") != null && !user_profile.get("lastname").isJsonNull()) {
			_name += " " + user_profile.get("lastname").getAsString();
		}

		// Only CHECKIN-type entries show a place name; other types keep it empty.
		if (type == CheckinActivity.Type.CHECKIN && checkin.get("name") != null && !checkin.get("name").isJsonNull()) {
			_place_name += checkin.get("name").getAsString();
		}

		if (checkin.get("comment") != null && !checkin.get("comment").isJsonNull()) {
			_comment += checkin.get("comment").getAsString();
		}

		ImageView icon_foursquare = (ImageView) context.findViewById(R.id.network_icon_foursquare);
		ImageView icon_facebook = (ImageView) context.findViewById(R.id.network_icon_facebook);
		ImageView icon_friendswhere = (ImageView) context.findViewById(R.id.network_icon_friendswhere);
		ImageView icon_tellenia = (ImageView) context.findViewById(R.id.network_icon_tellenia);

		final TextView lbl_at = (TextView) findViewById(R.id.place_at);
		
		icon_facebook.setVisibility(View.GONE);
		icon_foursquare.setVisibility(View.GONE);
		icon_friendswhere.setVisibility(View.GONE);
		icon_tellenia.setVisibility(View.GONE);

		// A missing or non-primitive checkin_network means a tellenia checkin, matching the
		// filter rule in updateMap.
		if (checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive()) {
			String network = checkin.get("checkin_network").getAsString();
			if (network.equals("facebook")) {
				icon_facebook.setVisibility(View.VISIBLE);
			} else if (network.equals("foursquare")) {
				icon_foursquare.setVisibility(View.VISIBLE);
			} else if (network.equals("friendswhere")) {
				icon_friendswhere.setVisibility(View.VISIBLE);
			}
		} else {
			icon_tellenia.setVisibility(View.VISIBLE);
		}

		name.setText(_name);
		// Shoutouts and friendswhere entries have no place, so the "at" label and place line are
		// hidden.
		if (type == CheckinActivity.Type.SHOUTOUT || (
				checkin.get("network") != null && checkin.get("network").isJsonPrimitive() && checkin.get("network").getAsString().equals("friendswhere")
				)) {
			lbl_at.setVisibility(View.GONE);
			latest_place.setVisibility(View.GONE);
		} else {
			lbl_at.setVisibility(View.VISIBLE);
			latest_place.setVisibility(View.VISIBLE);
			latest_place.setText(_place_name);
		}
		
		lbl_lastcheckin_comment.setText(_comment);

		photo_thumb.setVisibility(View.VISIBLE);

		// With a photo URL, the loader fills user_photo, and only a failed load falls back to the
		// default picture. Without a URL, the default is set at once. Both paths pick the default
		// by checkin_network.
		if(user_profile.get("profile_photo_url") != null && !user_profile.get("profile_photo_url").isJsonNull()) {
			user_photo.setVisibility(View.VISIBLE);
			new DrawableManager().fetchDrawableOnThread(user_profile.get("profile_photo_url").getAsString(), user_photo, new DrawableManager.DrawableLoadedListener() {
				@Override
				public void drawableDidLoad(Bitmap drawable) {
				}
				
				@Override
				public void drawableLoadFailed() {
					if (checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive() && checkin.get("checkin_network").getAsString().equals("friendswhere")) {
						Bitmap defaultFriendswhereProfileimg = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_friendswhere_profilephoto);
						user_photo.setImageBitmap(defaultFriendswhereProfileimg);
					} else {
						Bitmap defaultTelleniaProfileimg = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_tellenia_profilephoto);
						user_photo.setImageBitmap(defaultTelleniaProfileimg);						
					}
				}
			});
		} else {
			if (checkin.get("checkin_network") != null && checkin.get("checkin_network").isJsonPrimitive() && checkin.get("checkin_network").getAsString().equals("friendswhere")) {
				Bitmap defaultFriendswhereProfileimg = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_friendswhere_profilephoto);
				user_photo.setImageBitmap(defaultFriendswhereProfileimg);
			} else {
				Bitmap defaultTelleniaProfileimg = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_tellenia_profilephoto);
				user_photo.setImageBitmap(defaultTelleniaProfileimg);
			}
		}

		// Opens directions from the user's last fix to the checkin in the Google Maps app by class
		// name; if that activity is missing, a toast asks the user to install it.
		btn_getdirections.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// go to maps if location is fetched yet
				if(latestLocation == null) {
					Toast.makeText(context, "Still trying to locate you. Hang tight!", 1100).show();
				} else {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+latestLocation.getLatitude()+","+latestLocation.getLongitude()+"&daddr=" + checkin.get("latitude").getAsDouble() + "," + checkin.get("longitude").getAsDouble()));
					intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e){
						Toast.makeText(context, "please install Google Maps.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// With photos, the thumbnail comes from the server's photo endpoint for this checkin with
		// the stored apiToken. The tag keeps the checkin id so a tap can load the full-size photo.
		// Otherwise a photo_url, if present, is used both for the thumbnail and full size.
		if(checkin.get("photos") != null && !checkin.get("photos").isJsonNull()) {
			photo_thumb.setTag(checkin.get("id").getAsString());
			drawableManager().fetchDrawableOnThread(ServerRequest.base_url()+"checkin/"+checkin.get("id").getAsString()+"/photo.json?size=thumbnail&token="+preferences.getString("apiToken", null), photo_thumb);

			photo_thumb.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					photo_view = (LinearLayout) context.findViewById(R.id.photo_view);
					final ImageView photo_view_photo = (ImageView) context.findViewById(R.id.photo);
					
					map.setVisibility(View.GONE);
					// The full-size photo replaces the map until back is pressed; handleBack reads
					// photo_view to undo this.
					photo_view.setVisibility(View.VISIBLE);

					String checkin_id = (String) v.getTag();

					// load screen picture here
					new DrawableManager().fetchDrawableOnThread(ServerRequest.base_url()+"checkin/"+checkin_id+"/photo.json?size=network&token="+preferences.getString("apiToken", null), photo_view_photo);
				}
			});
		} else {
			if (checkin.get("photo_url") != null && checkin.get("photo_url").isJsonPrimitive()) {
				photo_thumb.setTag(checkin.get("photo_url").getAsString());
				drawableManager().fetchDrawableOnThread(checkin.get("photo_url").getAsString(), photo_thumb);
				photo_thumb.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						photo_view = (LinearLayout) context.findViewById(R.id.photo_view);
						final ImageView photo_view_photo = (ImageView) context.findViewById(R.id.photo);
						
						map.setVisibility(View.GONE);
						photo_view.setVisibility(View.VISIBLE);

						// In this branch the tag holds the full photo URL.
						String photo_url = (String) v.getTag();

						// load screen picture here
						new DrawableManager().fetchDrawableOnThread(photo_url, photo_view_photo);
					}
				});
			} else {
				// Neither a photo list nor a photo URL: the thumbnail is hidden.
				photo_thumb.setVisibility(View.GONE);
			}
		}
		if (type == CheckinActivity.Type.SHOUTOUT || (
				checkin.get("network") != null && checkin.get("network").isJsonPrimitive() && checkin.get("network").getAsString().equals("friendswhere")
				)) {
			/* this is a shoutout or type == "friendswhere" */
			btn_locationinfo.setVisibility(View.GONE);
			Log.d("xd","mapinfo hide location is shoutout");
		} else if (checkin.get("placeid") != null && checkin.get("placeid").isJsonPrimitive()) {
			final String place_network;
			// A missing idnetwork counts as "Foursquare".
			if (checkin.get("idnetwork") != null) {
				place_network = checkin.get("idnetwork").getAsString();
			} else {
				place_network = "Foursquare";
			}
			btn_locationinfo.setVisibility(View.VISIBLE);
			// The tag is split on hyphens, so the network name and place id must not contain one
			// for tag[0] and tag[1] to be those two parts.
			btn_locationinfo.setTag(place_network+"-"+checkin.get("placeid").getAsString());
			btn_locationinfo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String[] tag = ((String) v.getTag()).split("-");
					
					Intent location_intent = new Intent(context, LocationActivity.class);
					location_intent.putExtra("place_network", tag[0]);
					location_intent.putExtra("place_id", tag[1]);
					
					context.startActivityForResult(location_intent, 1);
				}
			});
		} else {
			btn_locationinfo.setVisibility(View.GONE);
			Log.d("xd","mapinfo hide location no placeid");
		}

		// The profile tag is network_id-network when both exist, else userid. When neither is
		// present, the tag keeps whatever a previous call set.
		if (checkin.get("network") != null && checkin.get("network").isJsonPrimitive() && checkin.get("network_id") != null && checkin.get("network_id").isJsonPrimitive()) {
			btn_viewprofile.setTag(checkin.get("network_id").getAsString()+"-"+checkin.get("network").getAsString()); 
		} else {
			if (checkin.get("userid") != null && checkin.get("userid").isJsonPrimitive()) {
				btn_viewprofile.setTag(checkin.get("userid").getAsString());
			}
		}

		btn_viewprofile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent location_intent = new Intent(context, UserProfileActivity.class);
				String user_id = (String) v.getTag();
				location_intent.putExtra("user_id", user_id);		
				context.startActivityForResult(location_intent, 1);
			}
		});

		// When the checkin's place network matches the user's, the checkin button gets the place
		// id; otherwise it gets coordinates for a place search. idnetwork "Facebook" counts as 1
		// and anything else as 0. With facebook on and no stored placeNetwork, the user's value is
		// 1, so a Facebook place passes its id and a Foursquare place passes "lat,lng".
		boolean fb_enabled = db.networkEnabled("facebook");
		int _checkin_idnetwork = (checkin.get("idnetwork") != null && checkin.get("idnetwork").getAsString().equals("Facebook")) ? 1 : 0;
		int user_placenetwork = preferences.getInt("placeNetwork", ((fb_enabled) ? 1 : 0));
		final String tag;
		if (checkin.get("placeid") != null && checkin.get("placeid").isJsonPrimitive()) {
			//this is a place
			if (user_placenetwork == _checkin_idnetwork) { //only if post network is same as user default, don't do a search - just return place id
				tag = checkin.get("placeid").getAsString();
			} else {
				tag = checkin.get("latitude").getAsString() + "," + checkin.get("longitude").getAsString();
			}
		} else {
			//no place
			tag = checkin.get("latitude").getAsString() + "," + checkin.get("longitude").getAsString();
		}
		
		btn_checkin.setVisibility(View.VISIBLE);
		btn_checkin.setTag(tag);
		btn_checkin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String[] tag = ((String) v.getTag()).split(",");
				
				// A tag with no comma is a place id for CheckinActivity; a "lat,lng" tag opens
				// LocationPickerActivity with the two numbers. A place id containing a comma would
				// be taken as coordinates.
				Intent checkin_intent = new Intent(context, (tag.length == 1) ? CheckinActivity.class : LocationPickerActivity.class);
				checkin_intent.putExtra("checkinType", CheckinActivity.Type.CHECKIN.ordinal());
				if (tag.length == 1) {
					//place
					checkin_intent.putExtra("place_id", tag[0]);
				} else {
					checkin_intent.putExtra("checkinLatitude", Double.parseDouble(tag[0]));
					checkin_intent.putExtra("checkinLongitude", Double.parseDouble(tag[1]));
				}
				context.startActivityForResult(checkin_intent, 0);
			}
		});

		btn_shoutout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent checkin_intent = new Intent(context, CheckinActivity.class);
				checkin_intent.putExtra("checkinType", CheckinActivity.Type.SHOUTOUT.ordinal());
				// The shoutout is placed at the checkin's coordinates, not the user's.
				checkin_intent.putExtra("checkinLatitude",  checkin.get("latitude").getAsDouble());
				checkin_intent.putExtra("checkinLongitude", checkin.get("longitude").getAsDouble());
				context.startActivityForResult(checkin_intent, 0);
			}

		});

		info_loading.setVisibility(View.GONE);
		info_content.setVisibility(View.VISIBLE);
	}

	//bradeto map event listener
	@Override
	public void onCommunityChanged(Community community, Drawing drawing, DrawingLevel level, int flags) {
		Log.d("XD", "Bradeto community changed");

		// map drawing changed
		if ((flags & 1) != 0) {
			currentBradetoMapLevels = drawing.getLevels();
			currentBradetoMapLevelIndex = 0;
			updateMicellloMap();
			bradetoLoaded = true;
		} 
		// level changed
		if ((flags & 0x10) != 0) {
			// indexOf gives -1 when the level is not in the current list.
			currentBradetoMapLevelIndex = currentBradetoMapLevels.indexOf(level);
		}
		
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initBradetoLevels();
			}
		});
	}
	@Override
	public void onCommunityError(int errorCode, int cid, int level, int drawingId, int mapVersion) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, "This Bradeto map is currently not available.", 1000); 
				toast.show();
				context.closeBradeto();
			}
		});
	}

	/**
	 * Receives the start and stop messages sent through autocheckinMessenger and runs them on the
	 * thread that created the handler.
	 */
	class AutoCheckinHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case autocheckinMessengerTypeStart:
				Log.d("xd", "MapActivity START AUTO CHECKIN");
				initLocalAutoCheckins();
				break;
			case autocheckinMessengerTypeStop:
				Log.d("xd", "MapActivity STOP AUTO CHECKIN");
				stopLocalAutoCheckins();
				break;
			}
		}
	}


	/**
	 * Builds a 16x16 blue circle at alpha 50 of 255, about 20 percent, as the friend overlay's
	 * default marker. Setting the bounds to the bitmap's own size lets the overlay draw it.
	 */
	protected Drawable createDefaultMarker() {
	    Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    Paint p = new Paint();
	    p.setColor(Color.BLUE);
	    p.setAlpha(50);
	    p.setAntiAlias(true);
	    canvas.drawCircle(8, 8, 8, p);
	    BitmapDrawable bd = new BitmapDrawable(bitmap);
	    bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
	    return bd;
	}

	/**
	 * Scales a view while moving its bottom margin, so the views below follow during the
	 * animation. The view must already be laid out, because its height is read in the constructor,
	 * and it must sit in a LinearLayout.
	 */
	public class MyScaler extends ScaleAnimation
    {
            private View mView;
            private LinearLayout.LayoutParams mLayoutParams;
            private int mMarginBottomFromY, mMarginBottomToY;
            private boolean mVanishAfter = false;

            public MyScaler(float fromX, float toX, float fromY,
                                    float toY, int duration, View view, boolean vanishAfter)
            {
                    super(fromX, toX, fromY, toY);
                    setDuration(duration);
                    mView = view;
                    mVanishAfter = vanishAfter;
                    mLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

                    final int fromHeight = mView.getHeight();

                    // Example: height 100, fromY 1, toY 0, bottom margin 0 gives a start margin of
                    // 0 and an end margin of -100, so the view slides up by its own height.
                    mMarginBottomFromY = (int) (fromHeight*fromY) + mLayoutParams.bottomMargin - fromHeight;
                    mMarginBottomToY = (int) (0.0f - ((fromHeight*toY) + mLayoutParams.bottomMargin)) - fromHeight;
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                    super.applyTransformation(interpolatedTime, t);
                    // Before the end, the margin is interpolated and the parent is asked to lay
                    // out again; at 0.5 in the example the margin is -50. At the end, the view is
                    // set GONE only if vanishAfter was given.
                    if (interpolatedTime < 1.0f)
                    {
                            int newMarginBottom = mMarginBottomFromY
                                            + (int) ((mMarginBottomToY - mMarginBottomFromY) * interpolatedTime);
                            mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin,
                                            mLayoutParams.rightMargin, newMarginBottom);
                            mView.getParent().requestLayout();
                    }
                    else if (mVanishAfter)
                    {
                            mView.setVisibility(View.GONE);
                    }
            }
    }

	@Override
	public void onLeftPressed(MapObjectInfo mapObjectInfo) {
		//not used
	}
	/**
	 * The popup's right button clears the selection and opens the detail page built from the
	 * tapped object.
	 */
	@Override
	public void onRightPressed(MapObjectInfo mapObjectInfo) {
		//infowindow clicked
		BradetoMapHolder.selectionManager.clearSelection();
		Bundle b = InfoHelper.getInfoBundle(mapObjectInfo);
		infoHelper.initPage(this, b);
	}
	@Override
	public void onDetailLoaded(int detailType, Object detail) {
		// Not used
		
	}
	@Override
	public void onError(int errorCode) {
		// Not used
		
	}
	@Override
	public void onObjectLoaded(boolean partialData) {
		// Enters the indoor map only for partial data and when the info helper has recorded an
		// enter request.
		if (partialData && infoHelper.getDoEnter()) {
			//only enter if user has clicked the 'here' button etc.
		    Log.d("Bradeto", "enter map");
			infoHelper.enterMap();
		}
		
	}
}
