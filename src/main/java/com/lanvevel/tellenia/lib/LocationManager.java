package com.lanvevel.tellenia.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.fentazo.android.loc8rengine.Loc8rLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's location from Android's location service (GPS and network providers), handed out as
 * Loc8rLocation. init starts listening, close stops. locate answers with the latest fix, or with
 * the next one that comes within LOCATE_TIMEOUT, else with failedToDetectLocation. Listeners are
 * told on the main thread; locate may be called from any thread.
 */
public class LocationManager {

	public interface LocationManagerListener {
		void didDetectLocation(Loc8rLocation location);

		void failedToDetectLocation();
	}

	static final long LOCATE_TIMEOUT = 10000;

	/** Whether the "turn location on" prompt was shown; it is shown once until this is reset. */
	public static boolean gpsNotificationDisplayed = false;
	/** True until the first locate is asked for. */
	public static boolean first = true;
	/** The open "turn location on" prompt, or null. */
	public static AlertDialog wifidialog = null;

	private static LocationManager instance;

	public Context context;
	private android.location.LocationManager service;
	private boolean running = false;
	private Location fix;
	private final List<LocationManagerListener> waiting = new ArrayList<LocationManagerListener>();
	private final Handler main = new Handler(Looper.getMainLooper());

	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location location) {
			fix = location;
			List<LocationManagerListener> told;
			synchronized (waiting) {
				told = new ArrayList<LocationManagerListener>(waiting);
				waiting.clear();
			}
			for (LocationManagerListener listener : told) {
				answer(listener, location);
			}
		}
	};

	/** The running manager, the one last started by init; a stopped one when none is. */
	public static LocationManager instance() {
		if (instance == null) {
			instance = new LocationManager();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		instance = this;
		service = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER }) {
			if (service.getProvider(provider) == null) {
				continue;
			}
			try {
				service.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
				running = true;
				Location known = service.getLastKnownLocation(provider);
				if (known != null && (fix == null || known.getTime() > fix.getTime())) {
					fix = known;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void close() {
		if (service != null) {
			service.removeUpdates(updates);
		}
		running = false;
	}

	public void locate(final LocationManagerListener listener) {
		first = false;
		final Location known = fix;
		if (known != null) {
			main.post(new Runnable() {
				public void run() {
					answer(listener, known);
				}
			});
			return;
		}
		synchronized (waiting) {
			waiting.add(listener);
		}
		main.postDelayed(new Runnable() {
			public void run() {
				boolean timedOut;
				synchronized (waiting) {
					timedOut = waiting.remove(listener);
				}
				if (timedOut) {
					listener.failedToDetectLocation();
				}
			}
		}, running ? LOCATE_TIMEOUT : 0);
	}

	/**
	 * Asks once to turn location on when neither GPS nor network location is on.
	 */
	public void checkRequirements() {
		android.location.LocationManager service = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (gpsNotificationDisplayed || service.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
				|| service.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
			return;
		}
		gpsNotificationDisplayed = true;
		wifidialog = new AlertDialog.Builder(context)
				.setTitle("Location")
				.setMessage("Your location is off. Turn on GPS or Wi-Fi location to see where you are.")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						wifidialog = null;
					}
				})
				.show();
	}

	private void answer(LocationManagerListener listener, Location location) {
		Loc8rLocation answer = new Loc8rLocation();
		answer.setLatitude(location.getLatitude());
		answer.setLongitude(location.getLongitude());
		listener.didDetectLocation(answer);
	}
}
