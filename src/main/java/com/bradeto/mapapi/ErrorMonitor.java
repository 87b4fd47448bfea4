/*
 * Turns community and theme load failures into an on-screen alert: both error callbacks hand their
 * code to alert, which shows it on the main thread, while successful loads and level changes do
 * nothing here.
 */
package com.bradeto.mapapi;

import android.os.Handler;
import android.os.Looper;

import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.CommunityChangedListener;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.Theme;
import com.bradeto.mapapi.store.ThemeDataListener;

/**
 * Shows a BradetoErrors alert, on the main thread, when loading a community, level or theme
 * fails.
 */
public class ErrorMonitor implements CommunityChangedListener, ThemeDataListener
{
	private void alert(final int errorCode)
	{
		// The callbacks can arrive on the data store's thread, so the alert is posted to the main
		// looper instead of being shown directly.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				BradetoErrors.showAlert(BradetoManager.getApplicationContext(), errorCode);
			}
		});
	}

	public void onCommunityChanged(Community community, Drawing drawing, DrawingLevel level, int flags)
	{
	}

	public void onCommunityError(int errorCode, int cid, int levelId, int drawingId, int mapVersion)
	{
		alert(errorCode);
	}

	public void onThemeLoaded(Theme theme)
	{
	}

	public void onThemeError(int errorCode)
	{
		alert(errorCode);
	}
}
