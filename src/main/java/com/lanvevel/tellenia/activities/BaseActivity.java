/*
 * Shared base for the app's plain screens, holding static state that screens and the auto check-in
 * code all read: the current activity, the database helper, the user profile, the last location
 * and the Facebook client. Each onResume and onActivityResult re-points the static db and current
 * at the screen in front, so static helpers such as density(), dpiClassification() and
 * initFacebook() must run only after some screen has resumed. Logout and back-to-map requests
 * travel down the back stack as result intents or the 4982 result code. Each screen finishes and
 * forwards the request until the map screen handles it.
 */
package com.lanvevel.tellenia.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.AutoCheckinService;
import com.lanvevel.tellenia.TelleNiaActivity;
import com.lanvevel.tellenia.activities.invite.InviteActivity;
import com.lanvevel.tellenia.activities.map.MyMap;
import com.lanvevel.tellenia.activities.settings.SettingsActivity;
import com.lanvevel.tellenia.lib.DB;
import com.lanvevel.tellenia.lib.DrawableManager;
import com.lanvevel.tellenia.lib.LocationManager;

import java.util.ArrayList;

public class BaseActivity extends Activity {

	/**
	 * Spinner opened by showLoading; it is null whenever no spinner is open, which is how
	 * showLoading avoids stacking a second one.
	 */
	private ProgressDialog dialog;
	/**
	 * Assigned in onResume; onPause and onDestroy read it and rely on onResume having run first.
	 */
	public SharedPreferences preferences = null;

	public static final String PREFS_NAME = "TelleNiaPrefs";
	public static DB db; // Persistent storage class
	protected boolean requiresLocation = true;
	/**
	 * Screen most recently resumed or returned to; used as the context for dialogs, the Facebook
	 * token refresh and display metrics.
	 */
	public static Activity current;
	public static Service current_service;
	public static Loc8rLocation latestLocation = null;
	public static LocationManager location_manager_store;
	public static DrawableManager drawableManager;
	private boolean backtoMap = false;
	/**
	 * Set once a logout answer arrives, so syncAutocheckins stops starting new syncs while this
	 * screen is current.
	 */
	private boolean loggingOut = false;

	public static Facebook facebook = null;
	public static JsonObject profile;
	/**
	 * Cache for dpiClassification(); -1 means not yet computed or a density outside the four
	 * listed.
	 */
	public static int dpiClassification = -1;
	public static float density = 0;
	public static ArrayList<String> autocheckins = null;

	// Used for communication between Map Activity and other activities
	public static Messenger autocheckinMessenger = null;
	/**
	 * Values for Message.what sent over autocheckinMessenger; syncAutocheckins sends the Location
	 * code after storing fresh auto check-in data.
	 */
	public static final int autocheckinMessengerTypeStart = 1;
	public static final int autocheckinMessengerTypeStop = 2;
	public static final int autocheckinMessengerTypeLocation = 3;

	/**
	 * Reads the debuggable flag from this package's manifest info; if the package can't be looked
	 * up, the build is treated as debug.
	 */
	static public boolean isDebugBuild(Context context) {
		PackageManager pm = context.getPackageManager();

		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			return (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	public enum MapType {
		Standard, Satellite
	}

	/**
	 * Swaps the layout's placeholder with id mapview for a MyMap built with the build-specific
	 * key, copying its layout params, clickability and id. Layouts without that id are left
	 * untouched.
	 */
	public void setupMap(Activity context) {
		View oldMapView = context.findViewById(R.id.mapview);
		if (oldMapView != null) { // debug/release map builds, get the api key
			ViewGroup.LayoutParams viewLayoutParams = oldMapView
					.getLayoutParams();
			boolean wasClickable = oldMapView.isClickable();
			MyMap map = new MyMap(context, mapKey(context));
			map.setLayoutParams(viewLayoutParams);
			map.setClickable(wasClickable);
			map.setId(R.id.mapview);

			ViewGroup viewGroup = (ViewGroup) oldMapView.getParent();
			// The placeholder's index is read while it is still in the parent, so the map takes
			// its exact slot before the placeholder is removed.
			viewGroup.addView(map, viewGroup.indexOfChild(oldMapView));
			viewGroup.removeView(oldMapView);
		}
	}

	/**
	 * Picks the test key for debuggable builds and the production key otherwise.
	 */
	public String mapKey(Activity context) {
		Log.d("XD", "DEBUG VAL: " + BaseActivity.isDebugBuild(context));
		if (BaseActivity.isDebugBuild(context)) {
			return context.getResources().getString(R.string.map_apikey_test);
		} else {
			return context.getResources().getString(R.string.map_apikey_prod);
		}
	}

	/**
	 * Creates the shared DrawableManager on first call and returns that same instance afterwards.
	 */
	public static DrawableManager drawableManager() {
		if (drawableManager == null) {
			drawableManager = new DrawableManager();
		}
		return drawableManager;
	}

	/**
	 * Sets the in-memory profile at once and writes photo URL, first and last name to the database
	 * on a background thread, storing an empty string for each missing field. A null argument is
	 * ignored and the previous profile stays.
	 */
	public static void setProfile(final JsonObject profile) {
		if (profile != null) {
			BaseActivity.profile = profile;
			// store in DB for future invocations, and access from other
			// locations
			new Thread(new Runnable() {
				public void run() {
					db.storeProfile(
							profile.get("profile_photo_url") == null ? ""
									: profile.get("profile_photo_url")
											.getAsString(),
							profile.get("firstname") == null ? "" : profile
									.get("firstname").getAsString(),
							profile.get("lastname") == null ? "" : profile
									.get("lastname").getAsString());
				}
			}).start();
		}
	}

	/**
	 * Replaces the static profile with the database copy; db must already be set, as onResume does
	 * just before calling it.
	 */
	public static void loadProfile() {
		profile = BaseActivity.db.getProfile();
	}

	/**
	 * Display scale of the current screen, e.g. 1.5 on a high-density display.
	 */
	public static float density() {
		return current.getResources().getDisplayMetrics().density;
	}

	/**
	 * Scales by density and rounds to nearest: 10 at density 1.5 gives 15.0 + 0.5 = 15.5,
	 * truncated to 15.
	 */
	public static int pixelsToSp(int sp) {
		return (int) (sp * density() + 0.5);
	}

	/**
	 * Maps the screen density (120, 160, 240 or 320 dpi) to a scale class of
	 * 3, 4, 6 or 8. <br>
	 * Other densities leave the value at -1.
	 */
	public static int dpiClassification() {
		// Computed once from the current screen and cached; a density outside the four listed
		// leaves -1, so it is looked up again on every call.
		if (dpiClassification == -1) {
			DisplayMetrics metrics = new DisplayMetrics();
			current.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);

			int classification = metrics.densityDpi;
			if (classification == DisplayMetrics.DENSITY_LOW) {
				dpiClassification = 3;
			}
			if (classification == DisplayMetrics.DENSITY_MEDIUM) {
				dpiClassification = 4;
			}
			if (classification == DisplayMetrics.DENSITY_HIGH) {
				dpiClassification = 6;
			}
			if (classification == DisplayMetrics.DENSITY_XHIGH) {
				dpiClassification = 8;
			}
		}
		return dpiClassification;
	}

	public static void syncAutocheckins() {
		syncAutocheckins(false);
	}

	/**
	 * Copies the autocheckins entry of the stored profile into the auto check-in table on a
	 * background thread, then pings the service through autocheckinMessenger so it picks up the
	 * new data.
	 */
	public static void syncAutocheckins(boolean fromService) {
		// runs when logged in and not logging out, or when the current
		// activity is neither a BaseActivity nor a BaseMapActivity
		if ((current instanceof BaseActivity)
				? ((BaseActivity) current).preferences.contains("apiToken")
						&& !((BaseActivity) current).loggingOut
				: !(current instanceof BaseMapActivity)
						|| (((BaseMapActivity) current).preferences
								.contains("apiToken") && !((BaseMapActivity) current).loggingOut)) {

			(new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						JsonObject profile = db.getProfile();
						if (profile != null && profile.get("autocheckins") != null) {
							db.storeAutocheckins(profile.get("autocheckins"));
						}

						// send message to inform new data to service
						if (autocheckinMessenger != null) {
							Message msg = Message.obtain(null,
									BaseActivity.autocheckinMessengerTypeLocation);
							autocheckinMessenger.send(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			})).start();
		}
	}

	/**
	 * Creates the Facebook client once and asks it to refresh its access token using the current
	 * screen; the listener ignores every outcome.
	 */
	public static void initFacebook() {
		if (facebook == null) {
			facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			facebook.extendAccessTokenIfNeeded(current, new Facebook.ServiceListener() {
				@Override
				public void onComplete(Bundle values) {
				}

				@Override
				public void onFacebookError(FacebookError e) {
				}

				@Override
				public void onError(Error e) {
				}
			});
		}
	}

	protected void showLoading() {
		showLoading("Loading...");
	}

	/**
	 * Opens at most one spinner and none while this screen is finishing; the dialog is attached to
	 * current, the last resumed screen.
	 */
	protected void showLoading(String text) {
		if (dialog == null && !isFinishing()) {
			dialog = new ProgressDialog(current);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(text);
			dialog.show();
		}
	}

	/**
	 * Does nothing when no spinner is open.
	 */
	protected void hideLoading() {
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
	}

	public void logout() {
		this.logout(false);
	}

	/**
	 * Does no logout itself: it hands a logoutProcess answer with skipApiLogout to the screen that
	 * started this one and finishes, so each screen down the stack repeats the hand-off until the
	 * map screen does the real logout.
	 */
	public void logout(boolean skipApiLogout) {
		Intent map_intent = new Intent();
		map_intent.putExtra("logoutProcess", true);
		map_intent.putExtra("skipApiLogout", skipApiLogout);
		setResult(Activity.RESULT_OK, map_intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		BaseActivity.menu(this, menu);

		return true;
	}

	public static void menu(Activity context, Menu menu) {
		MenuInflater inflater = context.getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 4982 marks a menu logout, and parents that receive it set the same code and finish,
		// unwinding the stack. Settings and invite are started for a result so their logout or
		// back-to-map answers come back here.
		switch (item.getItemId()) {
		case R.id.logout:
			setResult(4982);// Special Logout code...!
			finish();
			return true;
		case R.id.settings:
			Intent setIntent = new Intent(this, SettingsActivity.class);
			startActivityForResult(setIntent, 0);
			return true;
		case R.id.find_friends:
			Intent inviteIntent = new Intent(this, InviteActivity.class);
			startActivityForResult(inviteIntent, 0);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 4982) { // Special Logout code...!
			setResult(4982);
			finish();
		}

		if (data != null && data.getBooleanExtra("logoutProcess", false)) {
			loggingOut = true;
			this.logout();
		}

		if (data != null && data.getBooleanExtra("backToMapProcess", false)) {
			backtoMap = true;
			// MapActivity is where a back-to-map request stops; any other screen forwards it and
			// finishes.
			if (!this.getClass().equals(MapActivity.class)) {
				Intent map_intent = new Intent();
				map_intent.putExtra("backToMapProcess", true);
				setResult(Activity.RESULT_OK, map_intent);
				finish();
			}
		}

		if (data != null && BaseActivity.facebook != null) {
			BaseActivity.facebook.authorizeCallback(requestCode, resultCode, data);
		}

		db = new DB(this);
		current = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupMap(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// retrieving the profile, whilst static it is set/read during the time the user is logged in
		String prefs_profile = preferences.getString("UserProfile", null);
		// The UserProfile JSON stored in preferences becomes the static profile, but loadProfile
		// below then replaces it with the database copy.
		if (prefs_profile != null) {
			JsonParser parser = new JsonParser();
			profile = parser.parse(prefs_profile).getAsJsonObject();
		}

		// Stop the auto check-in service if it is running
		if (!getClass().equals(LoginActivity.class)
				&& !getClass().equals(TelleNiaActivity.class)
				&& preferences.contains("apiToken")
				&& preferences.getString("enableAutoCheckinStr", "no").equals(
						"yes")) { // logged
			// Scans all running services by class name and calls stopService only when the auto
			// check-in service is found. The login and TelleNiaActivity screens are left out, so
			// the service keeps running while they are in front.
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			boolean serviceIsRunning = false;
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("com.lanvevel.tellenia.AutoCheckinService".equals(service.service
						.getClassName())) {
					serviceIsRunning = true;
				}
			}
			if (serviceIsRunning) {
				stopService(new Intent(this, AutoCheckinService.class));
			}
		}

		// Reassigned on every resume so static helpers use this screen as context and db is bound
		// to it.
		db = new DB(this);
		current = this;
		loadProfile();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The service checks in while no screen is in front; the next screen's onResume stops it.
		if (preferences.contains("apiToken") && preferences.getString("enableAutoCheckinStr", "no").equals("yes")) {
			startService(new Intent(this, AutoCheckinService.class));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop the autocheckin service if it is disabled in the preferences
		if (!preferences.getBoolean("enableAutoCheckin", false)) {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			boolean serviceIsRunning = false;
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("com.lanvevel.tellenia.AutoCheckinService".equals(service.service
						.getClassName())) {
					serviceIsRunning = true;
				}
			}
			if (serviceIsRunning) {
				stopService(new Intent(this, AutoCheckinService.class));
			}
		}

	}
}
