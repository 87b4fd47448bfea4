/*
 * Base for map-based screens, mirroring BaseActivity on top of the Maps library's MapActivity and
 * sharing its statics: db, current, latestLocation and autocheckinMessenger. onCreate takes a
 * location handed in by the previous screen, and setContentView swaps in the build-specific map
 * view. onResume checks location requirements, stops the auto check-in service and passes the
 * service messenger to non-map screens. Logout and back-to-map requests go down the stack as
 * result intents until MapActivity, where logout clears stored networks, logs out of Auth, closes
 * the map and stops the service.
 */
package com.lanvevel.tellenia.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.AutoCheckinService;
import com.lanvevel.tellenia.activities.invite.InviteActivity;
import com.lanvevel.tellenia.activities.settings.SettingsActivity;
import com.lanvevel.tellenia.lib.Auth;
import com.lanvevel.tellenia.lib.AutoCheckin;
import com.lanvevel.tellenia.lib.DB;
import com.lanvevel.tellenia.lib.LocationManager;

public class BaseMapActivity extends com.google.android.maps.MapActivity implements
    GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

  /**
   * Loading spinner dialog
   */
  private ProgressDialog dialog;
  /**
   * The current Activity
   */
  public static Activity current;

  /**
   * Android user preferences
   */
  public SharedPreferences preferences;
  /**
   * Public so BaseActivity.syncAutocheckins can read it; set when a logout answer arrives.
   */
  public boolean loggingOut = false;
  /**
   * Set on a back-to-map answer; onResume then no longer stops the service.
   */
  private boolean backtoMap = false;
  /**
   * Latest skip flag, passed on to the next screen down or to Auth.logout.
   */
  private boolean skipApiLogout = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /*
     * Storing the latitude and longitude from the previous activities intent
     */
    double _currentLatitude = getIntent().getDoubleExtra("currentLatitude", 0.0);
    double _currentLongitude = getIntent().getDoubleExtra("currentLongitude", 0.0);

    if (_currentLatitude != 0.0 && _currentLongitude != 0.0
        && !(getClass().equals(com.google.android.maps.MapActivity.class))) {
      // Storing latest location from the previous activity
      BaseActivity.latestLocation = new Loc8rLocation();
      BaseActivity.latestLocation.setLatitude(_currentLatitude);
      BaseActivity.latestLocation.setLongitude(_currentLongitude);
    }
  }

  @Override
  public void setContentView(View view) {
    // The map swap needs the layout in place, so it runs after the super call; the throwaway
    // BaseActivity is used only for setupMap, which works from the passed activity alone.
    super.setContentView(view);
    (new BaseActivity()).setupMap(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    // Same swap after inflating a layout by resource id.
    super.setContentView(layoutResID);
    (new BaseActivity()).setupMap(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // A fresh LocationManager bound to this screen checks location requirements on every resume.
    LocationManager tmp_location = new LocationManager();
    tmp_location.context = this;
    tmp_location.checkRequirements();

    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    // Stop the auto check-in service if it is running
    if (!loggingOut
        && !backtoMap
        && preferences.contains("apiToken")
        && preferences.getString("enableAutoCheckinStr", "no").equals("yes")) { // logged

      // Skipped once this screen has received a logout or back-to-map answer; neither flag is ever
      // reset, so the skip lasts for the screen's lifetime.
      ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
      boolean serviceIsRunning = false;
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if ("com.lanvevel.tellenia.AutoCheckinService".equals(service.service.getClassName()))
          serviceIsRunning = true;
      }
      if (serviceIsRunning) {
        stopService(new Intent(this, AutoCheckinService.class));
      }
    }

    BaseActivity.db = new DB(this);
    BaseActivity.current = this;
    BaseActivity.loadProfile();
    // if the activity is not the map activity, then lets get the autocheckin
    // messenger to it
    if (!getClass().equals(MapActivity.class)) {
      // Non-map screens take the messenger from their start intent; a screen started without it
      // sets the shared messenger to null.
      BaseActivity.autocheckinMessenger = getIntent().getParcelableExtra("autocheckinMessenger");
    }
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
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == 4982) { // Special Logout code...!
      setResult(4982);
      finish();
    }

    if (data != null && data.getBooleanExtra("logoutProcess", false)) {
      loggingOut = true;
      skipApiLogout = data.getBooleanExtra("skipApiLogout", false);
      this.logout(skipApiLogout);
    }

    if (data != null && data.getBooleanExtra("backToMapProcess", false)) {
      backtoMap = true;
      if (!this.getClass().equals(MapActivity.class)) {
        Intent map_intent = new Intent();
        if (data.getStringExtra("newLastPlaceId") != null) {
          map_intent.putExtra("newLastPlaceId", data.getStringExtra("newLastPlaceId"));
        }

        map_intent.putExtra("backToMapProcess", true);
        setResult(Activity.RESULT_OK, map_intent);
        finish();
      } else if (data.getStringExtra("newLastPlaceId") != null) {
        AutoCheckin.current_placeId = data.getStringExtra("newLastPlaceId");
      }
    }

    if (data != null && BaseActivity.facebook != null) {
      BaseActivity.facebook.authorizeCallback(requestCode, resultCode, data);
    }

    // Re-points the statics at this screen, which is in front again; unlike onResume, it does not
    // reload the profile.
    BaseActivity.db = new DB(this);
    BaseActivity.current = this;
  }

  /**
   * Tells the Maps library that no route is displayed.
   */
  protected boolean isRouteDisplayed() {
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    BaseActivity.menu(this, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {

    case R.id.logout:
      // Clears the flag that records the GPS notice as shown, then unwinds the stack with code
      // 4982.
      LocationManager.gpsNotificationDisplayed = false;
      setResult(4982);// Special Logout code...!
      finish();
      return true;

    case R.id.settings:
      // Settings receives the latest coordinates and the auto check-in messenger, which a
      // receiving screen built on this class reads back in onCreate and onResume. Invite receives
      // only the coordinates.
      Intent setIntent = new Intent(BaseMapActivity.this, SettingsActivity.class);
      if (BaseActivity.latestLocation != null) {
        setIntent
            .putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
        setIntent.putExtra("currentLongitude",
            BaseActivity.latestLocation.getLongitude());
      }

      // sending the messenger
      if (BaseActivity.autocheckinMessenger != null) {
        setIntent.putExtra("autocheckinMessenger",
            BaseActivity.autocheckinMessenger);
      }

      startActivityForResult(setIntent, 0);
      return true;

    case R.id.find_friends:
      Intent inviteIntent = new Intent(BaseMapActivity.this, InviteActivity.class);
      if (BaseActivity.latestLocation != null) {
        inviteIntent
            .putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
        inviteIntent.putExtra("currentLongitude",
            BaseActivity.latestLocation.getLongitude());
      }
      startActivityForResult(inviteIntent, 0);
      return true;

    default:
      return super.onOptionsItemSelected(item);
    }
  }

  protected void showLoading() {
    showLoading("Loading...");
  }

  protected void showLoading(String text) {
    // Requires BaseActivity.current, because the dialog is attached to that screen rather than to
    // this one.
    if (BaseActivity.current != null && dialog == null && !isFinishing()) {
      dialog = new ProgressDialog(BaseActivity.current);
      dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      dialog.setMessage(text);
      dialog.show();
    }
  }

  protected void hideLoading() {
    if (dialog != null) {
      try {
        dialog.cancel();
      } catch (Exception e) {
        // dialog has already been closed
      }
      dialog = null;
    }
  }

  public void logout() {
    this.logout(false);
  }

  /**
   * Non-map screens only pass the request back with the skip flag and finish. MapActivity performs
   * the logout: it deletes the four stored networks, calls Auth logout, closes the map, stops the
   * auto check-in service, then finishes with RESULT_OK.
   */
  public void logout(boolean _skipApiLogout) {
    skipApiLogout = _skipApiLogout;
    if (!this.getClass().equals(MapActivity.class)) {
      Intent map_intent = new Intent();
      map_intent.putExtra("logoutProcess", true);
      map_intent.putExtra("skipApiLogout", skipApiLogout);
      setResult(Activity.RESULT_OK, map_intent);
      finish();
    } else {
      BaseActivity.db.deleteNetwork("facebook");
      BaseActivity.db.deleteNetwork("twitter");
      BaseActivity.db.deleteNetwork("foursquare");
      BaseActivity.db.deleteNetwork("friendswhere");
      Auth.instance().logout(skipApiLogout);
      if (this.getClass().equals(MapActivity.class)) {
        ((MapActivity) this).close();
      }
      stopService(new Intent(this, AutoCheckinService.class));
      Log.d("xd", "LOGGED OUT");
      setResult(Activity.RESULT_OK);
      finish();
    }
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onDoubleTap(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

}
