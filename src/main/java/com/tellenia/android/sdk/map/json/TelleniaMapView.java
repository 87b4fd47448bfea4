/*
 * Builds a map screen that stacks several layers: an indoor-map overlay (simo) drawn from a shared
 * VenueCache, building pins (vpio) filled by indoor and community requests, community pins (mpio)
 * read from a bundled CSV, and festival venue pins (kpio) loaded from a bundled KML on a
 * background task. dispatchDraw drives most of the behaviour: each frame it clamps the zoom, shows
 * or hides the pin overlays by zoom, keeps the floor list in step with simo's building and floor,
 * and schedules a 500 ms debounced venue request whenever the visible bounds change. Async tasks
 * merge their results into the cache and vpio on the UI thread, and they skip this once
 * stopAsyncTasks has set isFinished. A top bar holds a ViewFlipper whose child 1 shows the focused
 * venue's id, name and direction button.
 */
package com.tellenia.android.sdk.map.json;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tellenia.android.sdk.map.kml.KmlMapDataService;
import com.tellenia.android.sdk.map.kml.KmlMapPlacemark;
import com.tellenia.android.sdk.map.kml.KmlPinItemizedOverlay;
import com.tellenia.android.sdk.map.kml.KmlPinOverlayItem;
import com.tellenia.android.sdk.bradeto.json.BradetoCommunityManager;
import com.tellenia.android.sdk.bradeto.json.BradetoDataParser;
import com.tellenia.android.sdk.bradeto.json.BradetoPin;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Map view that layers an indoor-map overlay, building pins, Bradeto community pins and festival
 * venue pins from a bundled KML file, plus a floor picker and a venue search/detail bar.
 */
public class TelleniaMapView extends MapView {
	private Context context;
	private Button btnSearch;
	private EditText edtSearch;
	private Button btnSwitch;
	/**
	 * Decides whether simo sits in the overlay list; setFloor also reports this value back to its
	 * caller.
	 */
	private boolean isIndoorMapOn = true;
	private TelleniaIndoorMapOverlay simo;
	private Display display;
	/**
	 * Last viewport corners in microdegrees, compared in dispatchDraw to detect a move and divided
	 * by 1E6 to get degrees for requests; starting at zero makes the first real viewport count as
	 * a move.
	 */
	private int latNE = 0;
	private int lngNE = 0;
	private int latSW = 0;
	private int lngSW = 0;
	/**
	 * Set by stopAsyncTasks; every task's onPostExecute checks it before changing overlays or the
	 * cache.
	 */
	private boolean isFinished = false;
	/**
	 * Shared with simo through setVenueCache; the floor list and floor clicks check it to see
	 * whether a building and floor are already loaded.
	 */
	private VenueCache cache = new VenueCache();
	
	private View floorSwitchView;
	private ListView floorListView;
	private FloorArrayAdapter faa;
	
	/**
	 * Mirrors simo's building and floor; dispatchDraw rebuilds the floor list when simo's values
	 * drift from these.
	 */
	private int building = 0;
	private int floor = 0;
	private GestureDetector gestureDetector;
	private VenuePinItemizedOverlay vpio;
	
	private ViewFlipper flip; 
	private TextView tvEdVenId;
	private TextView tvEdVenName;
	private Button btnDirection;
	/**
	 * Latest viewport-wide request, kept so the scheduled runnable can cancel it or leave it to
	 * finish parsing.
	 */
	private RequestIndoorMapsLevel3AsyncTask rimL3 = null;
	private KmlPinItemizedOverlay kpio;
	/**
	 * Refreshed from getZoomLevel on every dispatchDraw; other handlers read it as the zoom of the
	 * last frame.
	 */
	int zoomLevel = 17;
	private Runnable runScheduledRequest;
	private Handler updateHandler = new Handler();
	private ProgressBar pb;
	/**
	 * Destination for the direction button; set by taps on vpio or kpio pins and by a successful
	 * search.
	 */
	private GeoPoint gpFocusedVen;
	
	private BradetoCommunityManager bradetoCommunityManager;
	private RequestBradetoMapAsyncTask rmmat;
	private RequestBradetoCommunitySimpleAsyncTask rmcsat;
	private VenuePinItemizedOverlay mpio;
	/**
	 * Community ids already loaded; the value 1 only marks presence, so a tap on a pin whose id is
	 * here zooms in instead of requesting again.
	 */
	private HashMap<Integer, Integer> hashMapBradetoCommunity;
	
	public interface OnFloorChangedListener {
		void onFloorChanged(int nFloor);
	}
	/**
	 * A no-op default lets the floor-click handler call ofcl without a null check until
	 * setOnFloorChangedListener replaces it.
	 */
	private OnFloorChangedListener ofcl = new OnFloorChangedListener() {
		@Override
		public void onFloorChanged(int nFloor) {}
	};
	
	
	private RelativeLayout edFestVenueBar;
	
	/**
	 * Both constructors create the community map first and then share the rest of the setup
	 * through init.
	 */
	public TelleniaMapView(Context aContext, AttributeSet attrs) {
		super(aContext, attrs);
		hashMapBradetoCommunity = new HashMap<Integer, Integer>();
		init(aContext);
	}

	public TelleniaMapView(Context aContext, String apiKey) {
		super(aContext, apiKey);
		hashMapBradetoCommunity = new HashMap<Integer, Integer>();
		init(aContext);
	}
	
	private void init(Context aContext){
		context = aContext;
		// The hosting Context must implement both OnGestureListener and OnDoubleTapListener, or
		// these casts throw ClassCastException.
		gestureDetector = new GestureDetector((OnGestureListener) context);
		gestureDetector.setOnDoubleTapListener((OnDoubleTapListener) context);
		// create a new session key
		ComManager.resetSessionKey();
		
		simo = new TelleniaIndoorMapOverlay(context);
		if (isIndoorMapOn)
		{
			// Inserting at index 0 makes the indoor map draw beneath every pin overlay, because
			// overlays draw in list order.
			if(!getOverlays().contains(simo))
				getOverlays().add(0, simo);
			invalidate();
		}
		Drawable marker = context.getResources().getDrawable(R.drawable.sim_pin_indoor_map);
		vpio = new VenuePinItemizedOverlay(marker);
		
		// Centres on the tapped building at zoom 19 and shows its name, with an empty id, in
		// flipper child 1. Zoom 19 is above 17, so the next dispatchDraw removes both pin overlays
		// and the scheduled runnable refreshes simo's draw cache.
		vpio.setOnTapCallback(new VenuePinItemizedOverlay.OnTapCallback() {
			@Override
			public void doOnTap(int index) {
				VenuePinOverlayItem focusedMapVenue = vpio.items.get(index);
				getController().animateTo(vpio.items.get(index).getPoint());
				getController().setZoom(19);
				invalidate();
				
				gpFocusedVen = focusedMapVenue.getPoint();
				tvEdVenId.setText("");
				tvEdVenName.setText(focusedMapVenue.getTitle());
				if (TelleniaMapView.this.flip.getDisplayedChild() != 1)
					TelleniaMapView.this.flip.setDisplayedChild(1);
			}
		});
		
		// Used in dispatchDraw to pick the screen pixels whose map coordinates define the viewport
		// corners.
		display = ((WindowManager)aContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		float scale = getResources().getDisplayMetrics().density;
		
        // halve the view offsets on low-density screens
		float dpFactor;
        if (scale < 1)
        	dpFactor = (float) 0.5;
        else
        	dpFactor = 1;
        
		simo.setVenueCache(cache);
        
        // init Bradeto community map
        bradetoCommunityManager = new BradetoCommunityManager(78);
        // Clears any old session token and then fetches a new one; the listener ignores the
        // result.
        bradetoCommunityManager.resetSessionToken();
        bradetoCommunityManager.getSessionToken(new BradetoCommunityManager.OnSessionTokenReceivedListener() {
			@Override
			public void onReceived() {
			}
		});
        marker = context.getResources().getDrawable(R.drawable.pin_bradeto);
        mpio = new VenuePinItemizedOverlay(marker);
        mpio.setOnTapCallback(new VenuePinItemizedOverlay.OnTapCallback() {
			@Override
			public void doOnTap(int index) {
				try{
					// The snippet of a Bradeto pin holds its community id. A non-numeric snippet
					// is logged and the tap is ignored.
					int cid = Integer.parseInt(mpio.items.get(index).getSnippet());
					// A community that is already loaded only zooms to 18. Otherwise
					// requestBradetoCommunity fetches the whole community, and that task records
					// the id and adds venue pins.
					if (hashMapBradetoCommunity.containsKey(cid)){
						getController().animateTo(mpio.items.get(index).getPoint());
						getController().setZoom(18);
						invalidate();
					}
					else{
						requestBradetoCommunity(cid);
					}
				} catch (NumberFormatException e) {
		            e.printStackTrace();
		        }
			}
		});
        // try-with-resources closes the raw stream even when parsing fails. Each pin becomes item
        // i at microdegree coordinates, with its id as the snippet that the tap callback parses.
        // For example, lat 1.5 becomes 1500000, and the cast truncates toward zero.
        try (InputStream csv = context.getResources().openRawResource(R.raw.bradeto)) {
        	ArrayList<BradetoPin> pins = BradetoDataParser.parseCsvFileToPins(BradetoDataParser.inputStreamToString(csv));
        	for (int i = 0; i < pins.size(); i++)
        		mpio.addOverlayItem(i, new GeoPoint((int)(pins.get(i).lat * 1E6), (int)(pins.get(i).lng * 1E6)), pins.get(i).name, pins.get(i).id);
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
        // init other variables
        runScheduledRequest = new Runnable() {
            public void run() {
            	if (zoomLevel > 17){
            		simo.refreshToDrawCache();
            	}	
        		TelleniaMapView.this.invalidate();
        		if (rimL3 != null && rimL3.isParsing) {
        			new RequestIndoorMapsLevel3AsyncTask(latNE/1E6, lngNE/1E6, latSW/1E6, lngSW/1E6, 0, 0).execute((Void)null);
        		} else {
        			if (rimL3 != null) {
        				rimL3.cancel(true);
        			}
        			rimL3 = new RequestIndoorMapsLevel3AsyncTask(latNE/1E6, lngNE/1E6, latSW/1E6, lngSW/1E6, 0, 0);
        			rimL3.execute((Void)null);
        		}
            }
        };
        
        // add floor/level switch list view
        final float GESTURE_THRESHOLD_DIP = 5.0f;
		final float GESTURE_THRESHOLD_DIP_Y = 100.0f;
		// The offsets are pixel positions. At density 0.75 (dpFactor 0.5), left =
		// (int)(5*0.75*0.5+0.5) = 2 and top = (int)(100*0.75*0.5+0.5) = 38. At density 2, left is
		// 10 and top is 200.
		int left = (int) (GESTURE_THRESHOLD_DIP * scale * dpFactor + 0.5f);
		int top = (int) (GESTURE_THRESHOLD_DIP_Y * scale * dpFactor + 0.5f);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		floorSwitchView = inflater.inflate(R.layout.sim_floor_switch,null);
		LayoutParams geoLP = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,left,top,Gravity.TOP | Gravity.LEFT);
		addView(floorSwitchView,geoLP);
		floorListView = (ListView) floorSwitchView.findViewById(R.id.listViewFloorSwitch);
		// The list grows upward from its bottom and stays hidden until dispatchDraw finds a cached
		// building.
		floorListView.setStackFromBottom(true);
		floorListView.setVisibility(ListView.GONE);
		floorListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (faa != null){
					int aFloor = faa.getItem(position).index;
					// if venue at the selected floor is in cache
					if (cache.isVenueAvailable(building, aFloor)){
						simo.setFloor(aFloor);
						faa.setFloorFocused(aFloor);
						faa.notifyDataSetChanged();
						floor = aFloor;
						ofcl.onFloorChanged(floor);
						invalidate();
					}else {
						new RequestIndoorMapsLevel3AsyncTask(latNE/1E6, lngNE/1E6, latSW/1E6, lngSW/1E6, building, aFloor).execute((Void)null);
					}
				}
			}
		});
		
		// add progress bar for threaded http connection
		Display display = ((WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The bar's anchor is the screen centre, and Gravity.CENTER centres the bar on that point;
		// it stays hidden until a community request starts.
		int pbTop = display.getHeight() / 2;
		int pbLeft = display.getWidth() / 2;
		pb = new ProgressBar(aContext);
		LayoutParams centreGeoLP = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, pbLeft, pbTop, Gravity.CENTER);
		addView(pb, centreGeoLP);
		pb.setVisibility(View.GONE);
		
		marker = context.getResources().getDrawable(R.drawable.edinburgh_fest_pin);
		// Festival venues are parsed off the UI thread; kpio stays null until the task posts its
		// result.
		new LoadEdFestVenuesTask(marker).execute((Void)null);
		
		// Ed Fest venue bar
		LayoutInflater barInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		edFestVenueBar = (RelativeLayout) barInflater.inflate(R.layout.edinburgh_bar_fest_venue, null);
		// The bar is anchored at pixel 0,0 with top-left alignment, so it sits in the view's
		// top-left corner.
		LayoutParams barGeoLP = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 0, 0, Gravity.TOP | Gravity.LEFT);
		addView(edFestVenueBar, barGeoLP);
		
		flip = (ViewFlipper) edFestVenueBar.findViewById(R.id.viewFlipper1);
		tvEdVenId = (TextView) edFestVenueBar.findViewById(R.id.textViewId);
		tvEdVenName = (TextView) edFestVenueBar.findViewById(R.id.textViewName);
		
		btnDirection = (Button) edFestVenueBar.findViewById(R.id.buttonDirection);
		btnDirection.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts from BaseActivity.latestLocation and routes to the focused venue,
				// converting its microdegrees to degrees.
				if (gpFocusedVen != null) {
					openGoogleDrivingDirection(context, BaseActivity.latestLocation.getLatitude(), BaseActivity.latestLocation.getLongitude(), gpFocusedVen.getLatitudeE6()/1E6, gpFocusedVen.getLongitudeE6()/1E6);
				}
			}
		});
		
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		edtSearch = (EditText) edFestVenueBar.findViewById(R.id.editTextVenueId);
		edtSearch.setOnKeyListener(new OnKeyListener(){
		    public boolean onKey(View view, int keyCode, KeyEvent event){
		        // Enter on key-down runs the search and hides the keyboard. Returning false lets
		        // the key event continue to the default handling.
		        if (event.getAction() == KeyEvent.ACTION_DOWN)
		        switch (keyCode)
		        {
		            case KeyEvent.KEYCODE_ENTER:
		            	btnSearch.performClick();
		            	imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		                return false;
		        	}
		        return false;
		    }
		});
		btnSearch = (Button) edFestVenueBar.findViewById(R.id.buttonSearch);
		btnSearch.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable et = edtSearch.getEditableText();	
				if (et != null) {
					String s = et.toString();
					// Text that is not a number leaves intId at 0, which is reported as not found.
					// So is any search made before the KML task has published kpio. For input
					// "42", the venue is looked up in kpio.hashMapIds under 42.
					int intId = 0;
			        try {
			            intId = Integer.parseInt(s);
			        } catch (NumberFormatException e) {
			            e.printStackTrace();
			        }
			        
					if (intId == 0 || kpio == null)
						Toast.makeText(context, "Venue not found. Please ensure you have the correct venue ID number.", Toast.LENGTH_SHORT).show();
					else if (kpio.hashMapIds.containsKey(intId)){
						kpio.setFocus(kpio.hashMapIds.get(intId));
						KmlPinOverlayItem searchedVenue = kpio.hashMapIds.get(intId);
						if (searchedVenue != null){
							gpFocusedVen = searchedVenue.getPoint();
							getController().animateTo(gpFocusedVen);
							// Zooms in to 19 only when the last drawn zoom is lower, so a closer
							// view is kept.
							if (zoomLevel < 19){
								getController().setZoom(19);
							}
							invalidate();
							tvEdVenId.setText(searchedVenue.getSnippet());
							tvEdVenName.setText(searchedVenue.getTitle());
							if (TelleniaMapView.this.flip.getDisplayedChild() != 1)
								TelleniaMapView.this.flip.setDisplayedChild(1);
						} else {
							Toast.makeText(context, "Venue not found.", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, "Venue not found.", Toast.LENGTH_SHORT).show();
					}
				}	
			}
		});
		btnSwitch = (Button) edFestVenueBar.findViewById(R.id.buttonSwitch);
		btnSwitch.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the bar removes the festival pins and resets the flipper to child 0.
				// Showing it adds them back only when kpio has items.
				if (flip.isShown()){
					flip.setVisibility(GONE);
					if (kpio != null && getOverlays().contains(kpio)){
						getOverlays().remove(kpio);
					}
					if (flip.getDisplayedChild() != 0)
						flip.setDisplayedChild(0);	
				} else {
					flip.setVisibility(VISIBLE);
					if (kpio != null && !getOverlays().contains(kpio) && kpio.size() > 0) {
						getOverlays().add(kpio);
					}
				}
				invalidate();
				}
			}
		);
	}
	
	public void setIndoorMapEnabled(boolean isIndoorMapOn)
	{
		this.isIndoorMapOn=isIndoorMapOn;
		// Re-adding at index 0 keeps the indoor map beneath the pin overlays.
		if (isIndoorMapOn)
		{
			//show indoor map
			if(!getOverlays().contains(simo))
				getOverlays().add(0, simo);
		}
		else
		{
			//no show indoor map
			if(getOverlays().contains(simo))
				getOverlays().remove(simo);
		}
	}
	
	/**
	 * Keeps only the indoor map and building pins, in that order. The festival and Bradeto
	 * overlays are dropped.
	 */
	public void cleanOverlays(){
		boolean isMapShown = false;
		boolean isPinShown = false;
		if (simo != null && getOverlays().contains(simo)) {
			isMapShown = true;
		}
		if (vpio != null && getOverlays().contains(vpio)) {
			isPinShown = true;
		}
		// After the clear, dispatchDraw adds vpio and mpio back on the next frame at zoom 13 to
		// 17, but kpio returns only through the switch button or the load task.
		getOverlays().clear();
		if (isMapShown) {
			getOverlays().add(simo);
		}
		if (isPinShown) {
			getOverlays().add(vpio);
		}
		invalidate();
	}
	
	public void stopAsyncTasks(){
		// Pending tasks still run to completion, but their onPostExecute sees the flag and skips
		// applying results.
		isFinished = true;
		simo.stopAsyncTasks();
	}
	
	public int getFloor() {
		return floor;
	}

	public boolean setFloor(int nFloor) { 
		// Only simo changes here; dispatchDraw copies simo's new floor into the floor field and
		// list on the next frame. The return value is the indoor-map flag, whatever floor was
		// passed.
		simo.setFloor(nFloor);
		return this.isIndoorMapOn;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Any touch release returns the flipper to child 0. When the gesture detector consumes
			// an event, MapView's own touch handling never sees it.
			if (flip.getDisplayedChild() != 0)
				flip.setDisplayedChild(0);
		}
		return (gestureDetector.onTouchEvent(ev))?true:super.onTouchEvent(ev);

	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		System.gc();
		zoomLevel = this.getZoomLevel();
		// Below zoom 2, the zoom is raised and this frame skips super.dispatchDraw, so nothing is
		// drawn until the next frame at the new zoom.
		if (zoomLevel < 2)
			getController().setZoom(2);
		else {
			// Building and Bradeto pins show only at zoom 13 to 17. Outside that range both pin
			// overlays are removed.
			if (zoomLevel <= 17 && zoomLevel > 12) {
				// change overlays
				if (!getOverlays().contains(vpio) && vpio.size() > 0)
				{
					getOverlays().add(vpio);
				}
				if (!getOverlays().contains(mpio) && mpio.size() > 0 )
				{
					getOverlays().add(mpio);
				}
			} else {
				getOverlays().remove(vpio);
				getOverlays().remove(mpio);
			}
		
			// Example: simo moves to building 5 on floor 2 and that venue is cached. A new adapter
			// is built from its arrayFloorInfo with floor 2 highlighted. Building 0 or an uncached
			// venue hides the list.
			if (building != simo.getBuilding() || floor != simo.getFloor()){
				building = simo.getBuilding();
				floor = simo.getFloor();
				if(building != 0 && cache.isVenueAvailable(building, floor)){
					faa = new FloorArrayAdapter(cache.getVenue(building, floor).arrayFloorInfo, context);
					faa.setFloorFocused(floor);
					floorListView.setAdapter(faa);
					if (!floorListView.isShown())
						floorListView.setVisibility(ListView.VISIBLE);
				}else
					floorListView.setVisibility(ListView.GONE);
			}
			
			// The corners come from the screen's display size, not the view's own size: pixel
			// (width, 0) gives the north-east corner and (0, height) gives the south-west.
			int height = display.getHeight();
			int width = display.getWidth();
			int nLatNE = this.getProjection().fromPixels(width, 0).getLatitudeE6();
			int nLngNE = this.getProjection().fromPixels(width, 0).getLongitudeE6();
			int nLatSW = this.getProjection().fromPixels(0, height).getLatitudeE6();
			int nLngSW = this.getProjection().fromPixels(0, height).getLongitudeE6();
			
			if (nLatNE != latNE || nLngNE != lngNE || nLatSW != latSW || nLngSW != lngSW ) {
				latNE = nLatNE;
				lngNE = nLngNE;
				latSW = nLatSW;
				lngSW = nLngSW;
				Log.d("mapview", "map moved");
				// Each bounds change removes the pending runnable and posts it again, so the
				// request fires only after 500 ms with no further change.
				updateHandler.removeCallbacks(runScheduledRequest);
				updateHandler.postDelayed(runScheduledRequest, 500);
			}
					
			super.dispatchDraw(canvas);
		}
	}

	public void setOnFloorChangedListener(OnFloorChangedListener onFloorChangedListener) {
		ofcl = onFloorChangedListener;
	}
	
	private static class FloorViewHolder{
		protected TextView name;
	}
	
	/**
	 * Highlights in yellow the row whose FloorInfo.index equals floorFocused and shows the rest in
	 * white; callers must call notifyDataSetChanged after changing the focus.
	 */
	private static class FloorArrayAdapter extends ArrayAdapter<FloorInfo>
	{
		private int floorFocused = 0;
		private ArrayList<FloorInfo> floorInfo;
		private Context mContext;
		public FloorArrayAdapter(ArrayList<FloorInfo> objects, Context c) {
			super(c, R.layout.sim_floor_row_layout, objects);
			floorInfo = objects;
			mContext = c;
		}
		
		public void setFloorFocused(int floorFocused) {
			this.floorFocused = floorFocused;
		}
		
		@Override
		public View getView(int position, View vi, ViewGroup parent)
		{
			View vFloor=null;
			if (floorInfo != null)
			{
				FloorViewHolder viewHolder;
							
			    // A recycled row already carries its FloorViewHolder in its tag, so only new rows
			    // inflate the layout and find the TextView.
			    if (vi == null)
			    {
			    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    	vi = inflater.inflate(R.layout.sim_floor_row_layout, null, true);
					viewHolder = new FloorViewHolder();
					
				   	viewHolder.name = (TextView) vi.findViewById(R.id.name);
					vi.setTag(viewHolder);
			    	}
			    	
				FloorInfo info = this.floorInfo.get(position);
				viewHolder = (FloorViewHolder) vi.getTag();
				viewHolder.name.setText(info.display);
				if (info.index == this.floorFocused) {
					viewHolder.name.setTextColor(Color.YELLOW);
				} else {
					viewHolder.name.setTextColor(Color.WHITE);
				}
				vFloor = vi;
			}
			return vFloor;
		}
	}
	
	/**
	 * buildingId and floorId of 0 ask for the whole viewport. isParsing is true only while the
	 * background thread parses, and the scheduled runnable reads it to decide whether to cancel
	 * this task.
	 */
	private class RequestIndoorMapsLevel3AsyncTask extends AsyncTask<Void, Void, Void> {
		double ltNE, lgNE, ltSW, lgSW;
		int buildingId = 0;
		int floorId = 0;
		public boolean isParsing = false;
		private ArrayList<MapVenue> returnedVenues = new ArrayList<MapVenue>();

		public RequestIndoorMapsLevel3AsyncTask(double ltNE, double lgNE, double ltSW, double lgSW, int buildingId, int floorId) {
			this.ltNE = ltNE;
			this.lgNE = lgNE;
			this.ltSW = ltSW;
			this.lgSW = lgSW;
			this.buildingId = buildingId;
			this.floorId = floorId;
		}

		protected Void doInBackground(Void... params) {
			String jsonString = ComManager.httpRequest(ltNE, lgNE, ltSW, lgSW, 3, buildingId, floorId);
			Log.d("json", "json reply: " + jsonString);
		    
			this.isParsing = true;
		    this.returnedVenues = MapDataParser.parseLevel3(jsonString);
		    this.isParsing = false;

			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Pins are added only when cache.addVenues reports true. isItemAlreadyAdded is keyed
			// by buildingId, giving one pin per building. vpio joins the overlays only at zoom 17
			// or lower, and dispatchDraw removes it again below 13.
			if (!isFinished && !returnedVenues.isEmpty()) {
				if(cache.addVenues(returnedVenues)) {
					Iterator<MapVenue> i = returnedVenues.iterator();
					while(i.hasNext())
					{
						MapVenue mv = i.next();
						// add a pin only for buildings that don't have one yet
						if (!vpio.isItemAlreadyAdded(mv.buildingId))
						{
							vpio.addOverlayItem(mv.buildingId, mv.centroid, mv.name, "");
						}
					}
					
					if (!getOverlays().contains(vpio) && vpio.size() > 0 && getZoomLevel() <= 17)
					{
						getOverlays().add(vpio);
					}
				}
				
				// Runs even when addVenues returned false, so a floor request still moves simo and
				// the list's highlight to the requested floor.
				if(buildingId != 0 && faa != null){
					simo.setFloor(floorId);
					faa.setFloorFocused(floorId);
					faa.notifyDataSetChanged();
					floor = floorId;
				}
				
				if (zoomLevel > 17){
					simo.refreshToDrawCache();
				}
				invalidate();	
			}
		}
	}
	
	/**
	 * Builds a maps URL with saddr as the start and daddr as the destination, in decimal degrees.
	 * setClassName targets one maps activity directly, and when it is not installed the
	 * ActivityNotFoundException becomes a toast.
	 */
	public static void openGoogleDrivingDirection(Context sContext, double strLat, double strLng, double dstLat, double dstLng) {
        // open up google map to get driving directions
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + String.valueOf(strLat) + "," + String.valueOf(strLng)
        		+ "&daddr=" + dstLat + "," + dstLng));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        try {
        	sContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        	Toast.makeText(sContext, "please install Google Maps.", Toast.LENGTH_SHORT).show();
        }  
	}
	
	private class LoadEdFestVenuesTask extends AsyncTask<Void, Void, Void> {
		private KmlPinItemizedOverlay aKpio;
		private ArrayList<KmlMapPlacemark> arrEdFestVenues = null;
		/**
		 * The raw stream is opened when the task is built, on the calling thread, and closed at
		 * the end of doInBackground.
		 */
		private InputStream fileKml = context.getResources().openRawResource(R.drawable.efv2014);
		
		
		public LoadEdFestVenuesTask(Drawable marker) {
			this.aKpio = new KmlPinItemizedOverlay(marker);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (fileKml != null){
				arrEdFestVenues = KmlMapDataService.getDfpnDataSet(fileKml).getPlacemarks();
			}
			try {
				fileKml.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (arrEdFestVenues != null && arrEdFestVenues.size() > 0) {
				Iterator<KmlMapPlacemark> itrKPM = arrEdFestVenues.iterator();
				while (itrKPM.hasNext()) {
					KmlMapPlacemark kpm = itrKPM.next();
					
					// A placemark whose snippet is not a number is still added, with id 0, which
					// the search never looks up because it rejects 0 first.
					int kId = 0;
			        try {
			            kId = Integer.parseInt(kpm.snippet);
			        } catch (NumberFormatException e) {
			            e.printStackTrace();
			        }
			        
					aKpio.addOverlayItem(kId, kpm.gpCentre, kpm.title, kpm.snippet);
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isFinished){
				// kpio is published only here on the UI thread, which is why search and the switch
				// button check it for null.
				kpio = aKpio;
				kpio.setOnTapCallback(new KmlPinItemizedOverlay.OnTapCallback() {
					@Override
					public void doOnTap(int index) {
						KmlPinOverlayItem focusedVen = kpio.items.get(index);
						gpFocusedVen = focusedVen.getPoint();
						getController().animateTo(gpFocusedVen);
						invalidate();
						tvEdVenId.setText(focusedVen.getSnippet());
						tvEdVenName.setText(focusedVen.getTitle());
						if (TelleniaMapView.this.flip.getDisplayedChild() != 1)
							TelleniaMapView.this.flip.setDisplayedChild(1);
					}
				});
				
				if (!getOverlays().contains(kpio) && kpio.size() > 0) {
					getOverlays().add(kpio);
				}
				// Makes the venue bar visible once festival pins are ready.
				if (!flip.isShown()){
					flip.setVisibility(VISIBLE);
				}
			}
		}
		
	}
	
	public void requestBradetoCommunity(int cid){
		//send request
		pb.setVisibility(View.VISIBLE);
		// The cid is set on the shared manager before the task starts, because the background
		// parse reads it from there. Cancelling the previous whole-community task drops its
		// results; the new task hides the progress bar.
		bradetoCommunityManager.setCid(cid);
		if (rmmat != null)
			rmmat.cancel(true);
		rmmat = new RequestBradetoMapAsyncTask(bradetoCommunityManager);
		rmmat.execute((Void)null);
	}
	
	public void requestBradetoCommunitySimple(int cid){
		//send request
		pb.setVisibility(View.VISIBLE);
		bradetoCommunityManager.setCid(cid);
		if (rmcsat != null)
			rmcsat.cancel(true);
		rmcsat = new RequestBradetoCommunitySimpleAsyncTask(bradetoCommunityManager);
		rmcsat.execute((Void)null);
	}
	
	/**
	 * Fetches a community through parseCommunitySimple. The progress bar is hidden before the
	 * isFinished check, so it clears even after stopAsyncTasks.
	 */
	private class RequestBradetoCommunitySimpleAsyncTask extends AsyncTask<Void, Void, Void> {
		BradetoCommunityManager mcm;
		private ArrayList<MapVenue> returnedVenues = new ArrayList<MapVenue>();

		public RequestBradetoCommunitySimpleAsyncTask(BradetoCommunityManager mcm) {
			this.mcm = mcm;
		}

		protected Void doInBackground(Void... params) {
		    this.returnedVenues = mcm.parseCommunitySimple();
		    return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pb.setVisibility(View.GONE);
			if (!isFinished && !returnedVenues.isEmpty()) {
				if(cache.addVenues(returnedVenues)) {
					Iterator<MapVenue> i = returnedVenues.iterator();
					while(i.hasNext())
					{
						MapVenue mv = i.next();
						if (mv.centroid != null && !vpio.isItemAlreadyAdded(mv.buildingId))
						{
							vpio.addOverlayItem(mv.buildingId, mv.centroid, mv.name, "");
						}
					}
					
					if (!getOverlays().contains(vpio) && vpio.size() > 0 && getZoomLevel() <= 17)
					{
						getOverlays().add(vpio);
					}
					// The first returned venue supplies the community id and the camera target.
					// Zoom 17 stays inside the 13 to 17 range, so the building pins remain
					// visible.
					if (returnedVenues.get(0).centroid != null){
						hashMapBradetoCommunity.put(returnedVenues.get(0).communityId, 1);
						// zoom to bradeto venue
						getController().animateTo(returnedVenues.get(0).centroid);
						getController().setZoom(17);
					}
				
					invalidate();
				}
			}
		}
	}
	
	/**
	 * Works like the simple task but uses parseWholeCommunity. The id it records makes later taps
	 * on that community's pin zoom in instead of requesting again.
	 */
	private class RequestBradetoMapAsyncTask extends AsyncTask<Void, Void, Void> {
		BradetoCommunityManager mcm;
		private ArrayList<MapVenue> returnedVenues = new ArrayList<MapVenue>();

		public RequestBradetoMapAsyncTask(BradetoCommunityManager mcm) {
			this.mcm = mcm;
		}

		protected Void doInBackground(Void... params) {
		    this.returnedVenues = mcm.parseWholeCommunity();
		    return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pb.setVisibility(View.GONE);
			if (!isFinished && !returnedVenues.isEmpty()) {
				if(cache.addVenues(returnedVenues)) {
					Iterator<MapVenue> i = returnedVenues.iterator();
					while(i.hasNext())
					{
						MapVenue mv = i.next();
						if (mv.centroid != null && !vpio.isItemAlreadyAdded(mv.buildingId))
						{
							vpio.addOverlayItem(mv.buildingId, mv.centroid, mv.name, "");
						}
					}
					
					if (!getOverlays().contains(vpio) && vpio.size() > 0 && getZoomLevel() <= 17)
					{
						getOverlays().add(vpio);
					}
					// Recording the first venue's community id here is what the mpio tap callback
					// checks before deciding to zoom rather than request.
					if (returnedVenues.get(0).centroid != null){
						hashMapBradetoCommunity.put(returnedVenues.get(0).communityId, 1);
						// zoom to bradeto venue
						getController().animateTo(returnedVenues.get(0).centroid);
						getController().setZoom(17);
					}
				
					invalidate();
				}
			}
		}
	}
}
