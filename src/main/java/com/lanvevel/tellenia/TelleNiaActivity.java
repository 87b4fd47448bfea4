package com.lanvevel.tellenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.LoginActivity;
import com.lanvevel.tellenia.activities.MapActivity;

/**
 * The launcher: opens the map screen when a session token is stored, the login screen otherwise,
 * and opens the right one again whenever that screen returns.
 */
public class TelleNiaActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start();
	}

	private void start() {
		boolean loggedIn = PreferenceManager.getDefaultSharedPreferences(this).contains("apiToken");
		startActivityForResult(new Intent(this, loggedIn ? MapActivity.class : LoginActivity.class), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 4982) { // Special Logout code: the map screen logs out
			Intent map_intent = new Intent(this, MapActivity.class);
			map_intent.putExtra("logoutProcess", true);
			startActivityForResult(map_intent, 0);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		// A signed-in login screen or a logged-out map screen returns OK; back leaves the app.
		if (resultCode == Activity.RESULT_OK) {
			start();
		} else {
			finish();
		}
	}
}
