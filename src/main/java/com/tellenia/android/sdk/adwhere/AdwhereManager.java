package com.tellenia.android.sdk.adwhere;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ad server for the zones near a point, with their ads, and fetches their logos and ad
 * images into hashMapBitmap, keyed by URL, before the listener hears of them.
 */
public class AdwhereManager {
	public static final int COUNT = 10;
	public static Map<String, Bitmap> hashMapBitmap = new ConcurrentHashMap<String, Bitmap>();

	public interface AdsUpdateListener {
		public void onAdsUpdated(ArrayList<AdwhereZone> arrayList);
	}

	/**
	 * Runs the request on a background thread and calls the listener on the main thread with the
	 * zones within radius metres, at most count, or null when the request fails.
	 */
	public static void getAds(final double lat, final double lng, final int count, final int radius, final AdsUpdateListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<AdwhereZone> zones = requestZones(lat, lng, count, radius);
				handler.post(new Runnable() {
					public void run() {
						listener.onAdsUpdated(zones);
					}
				});
			}
		}).start();
	}

	private static ArrayList<AdwhereZone> requestZones(double lat, double lng, int count, int radius) {
		String reply;
		try {
			reply = HttpUtil.post(System.getProperty("snapp.ads.url", "http://ads.adwhere.example") + "/api/zones",
					"lat=" + lat + "&lng=" + lng + "&count=" + count + "&radius=" + radius);
		} catch (UnknownHostException e) {
			Log.e("AdwhereManager", "ad server not found", e);
			return null;
		}
		ArrayList<AdwhereZone> zones = new ArrayList<AdwhereZone>();
		try {
			JSONArray jZones = new JSONObject(reply).getJSONArray("zones");
			for (int i = 0; i < jZones.length(); i++) {
				JSONObject z = jZones.getJSONObject(i);
				ArrayList<AdwhereAd> ads = new ArrayList<AdwhereAd>();
				JSONArray jAds = z.optJSONArray("ads");
				for (int n = 0; jAds != null && n < jAds.length(); n++) {
					JSONObject a = jAds.getJSONObject(n);
					ads.add(new AdwhereAd(a.optString("body"), a.isNull("image") ? null : a.getString("image")));
				}
				AdwhereZone zone = new AdwhereZone(z.getString("id"), z.getString("name"), z.getDouble("lat"), z.getDouble("lng"),
						z.optString("address"), z.optString("type"), z.optString("city"), z.optString("web"),
						z.optString("description"), z.isNull("logo") ? null : z.getString("logo"), ads);
				fetch(zone.logo, true);
				for (AdwhereAd ad : ads) {
					fetch(ad.image, false);
				}
				zones.add(zone);
			}
		} catch (JSONException e) {
			Log.e("AdwhereManager", "bad ad server reply", e);
			return null;
		}
		return zones;
	}

	private static void fetch(String url, boolean doDownSize) {
		if (url != null && !hashMapBitmap.containsKey(url)) {
			Bitmap b = HttpUtil.getPhoto(url, doDownSize);
			if (b != null) {
				hashMapBitmap.put(url, b);
			}
		}
	}
}
