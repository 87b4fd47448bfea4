/*
 * Runs an AutoCheckin on a background Timer at a fixed rate read from the default shared
 * preferences, first firing one interval after each start command. A new start command replaces
 * the running timer, and destroying the service cancels it.
 */
package com.lanvevel.tellenia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.lanvevel.tellenia.lib.AutoCheckin;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs AutoCheckin every "autocheckinInterval" milliseconds (60000 when unset) while the app is
 * not in front; the screens stop it when they resume.
 */
public class AutoCheckinService extends Service {

	private Timer timer;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start cancels the old timer first, so only one schedule runs and a changed
		// interval takes effect.
		if (timer != null) {
			timer.cancel();
		}
		int interval = PreferenceManager.getDefaultSharedPreferences(this).getInt("autocheckinInterval", 60000);
		final AutoCheckin autoCheckin = new AutoCheckin(this);
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				autoCheckin.run();
			}
		}, interval, interval);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
