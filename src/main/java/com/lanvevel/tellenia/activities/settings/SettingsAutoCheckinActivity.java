/*
 * Lets the user switch auto check-in on or off and pick its interval from five fixed choices. Each
 * change is committed to the default preferences at once, and tellMap forwards a start or stop
 * message through the Messenger the caller put in the intent, if there is one. The toggle and
 * label are rebuilt from the preferences on every resume, so they show the stored state each time
 * the screen comes back.
 */
package com.lanvevel.tellenia.activities.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;

import java.util.Arrays;

/**
 * Auto check-in on or off and its interval. Both preferences the app reads are written, and the
 * map screen is told through the passed messenger to start or stop its auto check-in timer.
 */
public class SettingsAutoCheckinActivity extends BaseMapActivity {

	/**
	 * Used as the Context inside the anonymous listeners, where this would mean the listener.
	 */
	private SettingsAutoCheckinActivity context = this;
	/** Parallel by index and ascending, as in SettingsActivity. */
	private int[] intervals = {60000, 300000, 900000, 1800000, 3600000};
	private String[] intervals_display = {"1 min", "5 mins", "15 mins", "30 mins", "1 hour"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_autocheckin);
	}

	@Override
	public void onResume() {
		super.onResume();
		initUI();
	}

	private void initUI() {
		CompoundButton toggle = (CompoundButton) findViewById(R.id.autocheckin_toggle);
		// The string preference is the one read back, and the listener keeps it and the boolean
		// "enableAutoCheckin" in step. setChecked runs before the listener is set, so on the first
		// resume restoring the state writes nothing and sends no message.
		toggle.setChecked(preferences.getString("enableAutoCheckinStr", "no").equals("yes"));
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean on) {
				preferences.edit().putBoolean("enableAutoCheckin", on).putString("enableAutoCheckinStr", on ? "yes" : "no").commit();
				tellMap(on ? BaseActivity.autocheckinMessengerTypeStart : BaseActivity.autocheckinMessengerTypeStop);
			}
		});

		final TextView lbl_interval = (TextView) findViewById(R.id.lbl_autocheckininterval);
		// Binary search needs intervals in ascending order. The default 60000 is found at index 0
		// and shows "1 min".
		lbl_interval.setText(intervals_display[Arrays.binarySearch(intervals, preferences.getInt("autocheckinInterval", 60000))]);
		findViewById(R.id.opt_autocheckin_interval).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ListView list = new ListView(context);
				final Dialog dialog = new Dialog(context);
				dialog.setContentView(list);
				dialog.setTitle("Auto Check-in Interval");
				list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, intervals_display));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// position indexes both arrays: position 2 stores 900000 and shows "15
						// mins".
						preferences.edit().putInt("autocheckinInterval", intervals[position]).commit();
						lbl_interval.setText(intervals_display[position]);
						// A start message restarts the map screen's timer with the new interval.
						if (preferences.getString("enableAutoCheckinStr", "no").equals("yes")) {
							tellMap(BaseActivity.autocheckinMessengerTypeStart);
						}
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});
	}

	private void tellMap(int type) {
		// Without an "autocheckinMessenger" extra the preferences still change, but no message
		// goes out.
		Messenger messenger = (Messenger) getIntent().getParcelableExtra("autocheckinMessenger");
		if (messenger != null) {
			try {
				// The message carries only its what field, which is the start or stop type.
				messenger.send(Message.obtain(null, type));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
