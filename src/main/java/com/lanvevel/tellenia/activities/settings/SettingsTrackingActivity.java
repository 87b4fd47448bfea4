package com.lanvevel.tellenia.activities.settings;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseMapActivity;

/**
 * Tracking on or off: the map screen sends the user's position along with its check-in requests
 * while "enableTracking" is on.
 */
public class SettingsTrackingActivity extends BaseMapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_tracking);
	}

	@Override
	public void onResume() {
		super.onResume();
		CompoundButton toggle = (CompoundButton) findViewById(R.id.tracking_toggle);
		toggle.setChecked(preferences.getBoolean("enableTracking", false));
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean on) {
				preferences.edit().putBoolean("enableTracking", on).commit();
			}
		});
	}
}
