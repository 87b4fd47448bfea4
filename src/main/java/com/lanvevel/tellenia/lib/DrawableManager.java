package com.lanvevel.tellenia.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Images by URL, fetched on a thread and kept in a cache shared by every manager. A loaded image
 * is set on the ImageView, when one is given, and told to the listener; a failed one is told to
 * the listener. Both happen on the main thread.
 */
public class DrawableManager {

	public interface DrawableLoadedListener {
		void drawableDidLoad(Bitmap drawable);

		void drawableLoadFailed();
	}

	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
	private final Handler main = new Handler(Looper.getMainLooper());

	public void fetchDrawableOnThread(String url, ImageView view) {
		fetchDrawableOnThread(url, view, null);
	}

	public void fetchDrawableOnThread(final String url, final ImageView view, final DrawableLoadedListener listener) {
		final Bitmap cached = url == null ? null : cache.get(url);
		if (cached != null) {
			main.post(new Runnable() {
				public void run() {
					done(cached, view, listener);
				}
			});
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = connection.getInputStream();
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
					}
					connection.disconnect();
				} catch (Exception e) {
					bitmap = null;
				}
				if (bitmap != null) {
					cache.put(url, bitmap);
				}
				final Bitmap loaded = bitmap;
				main.post(new Runnable() {
					public void run() {
						done(loaded, view, listener);
					}
				});
			}
		}).start();
	}

	private static void done(Bitmap bitmap, ImageView view, DrawableLoadedListener listener) {
		if (bitmap != null && view != null) {
			view.setImageBitmap(bitmap);
		}
		if (listener != null) {
			if (bitmap != null) {
				listener.drawableDidLoad(bitmap);
			} else {
				listener.drawableLoadFailed();
			}
		}
	}
}
