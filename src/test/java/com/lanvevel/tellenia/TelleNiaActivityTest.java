/*
 * Checks where the launcher sends the user: to the map with a stored token, to the login screen
 * without one, and what follows logging out from the map's settings. Results travel back up the
 * chain of screens with Screens.back, while Screens.next only peeks at the launcher's pending
 * start and leaves it for Screens.open.
 */
package com.lanvevel.tellenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.LoginActivity;
import com.lanvevel.tellenia.activities.MapActivity;
import com.lanvevel.tellenia.activities.MapScreenTestBase;
import com.lanvevel.tellenia.activities.settings.SettingsActivity;
import com.lanvevel.tellenia.lib.Auth;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.tellenia.android.snapp.edinburgh.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher, with Ana signed in. */
public class TelleNiaActivityTest extends MapScreenTestBase {

	@Test
	public void opensTheMapWithAStoredTokenAndTheLoginScreenWithout() throws Exception {
		TelleNiaActivity launcher = Robolectric.buildActivity(TelleNiaActivity.class).setup().get();
		assertEquals(MapActivity.class.getName(), Screens.next(launcher));

		// Logging out removes the stored token, so a freshly built launcher picks the login
		// screen.
		Auth.instance().logout(true);
		launcher = Robolectric.buildActivity(TelleNiaActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), Screens.next(launcher));
		LoginActivity login = Screens.open(launcher);
		login.onBackPressed();
		Screens.back(login, launcher); // back on the login screen leaves the app
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void logOutFromTheMenuRunsBackToTheMapWhichLogsOutThenTheLoginScreenOpens() throws Exception {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// Read before logging out, so the old token can still be sent to the server afterwards.
		String token = preferences.getString("apiToken", null);
		TelleNiaActivity launcher = Robolectric.buildActivity(TelleNiaActivity.class).setup().get();
		MapActivity map = Screens.open(launcher);
		shadowOf(map).clickMenuItem(R.id.settings);
		SettingsActivity settings = Screens.open(map);
		shadowOf(settings).clickMenuItem(R.id.logout);
		Screens.back(settings, map);
		assertTrue(map.isFinishing());
		Screens.back(map, launcher);

		// After the map's result the launcher opens the map again, and that map finishes at once
		// while it logs out.
		MapActivity loggingOut = Screens.open(launcher);
		assertTrue(loggingOut.isFinishing());
		assertFalse(preferences.contains("apiToken"));
		assertFalse(BaseActivity.db.networkEnabled("friendswhere"));
		settle();
		// The server now refuses the old token as well; reply gives JsonNull when the server can't
		// be reached, and getAsJsonObject would then fail.
		assertEquals("Please sign in", Screens.reply(new ServerRequest().path("user/profile.json").param("token", token))
				.getAsJsonObject().get("error").getAsString());
		Screens.back(loggingOut, launcher);
		assertEquals(LoginActivity.class.getName(), Screens.next(launcher));
	}
}
