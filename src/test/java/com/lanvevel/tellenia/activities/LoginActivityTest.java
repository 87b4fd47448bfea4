/*
 * Drives the login screen that the launcher opens: an e-mail sign-in that stores the token and
 * profile so the launcher then picks the map, the messages for an empty field and a wrong
 * password, sign-up with a taken and then a free address, and sign-in through three other
 * networks. Each test builds a fresh launcher and opens the screen it started, fills fields with
 * Screens.type, waits for the screen to finish, and checks stored state in the default shared
 * preferences and the local database.
 */
package com.lanvevel.tellenia.activities;

import static com.lanvevel.tellenia.Screens.click;
import static com.lanvevel.tellenia.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonParser;
import com.lanvevel.tellenia.Screens;
import com.lanvevel.tellenia.TelleNiaActivity;
import com.lanvevel.tellenia.lib.AppServerTestBase;
import com.lanvevel.tellenia.lib.Auth;
import com.lanvevel.tellenia.lib.DB;
import com.tellenia.android.snapp.edinburgh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppServerTestBase {

	/**
	 * Kept so a finished login screen's result can be handed back to this launcher.
	 */
	private TelleNiaActivity launcher;

	private LoginActivity login() throws Exception {
		launcher = Robolectric.buildActivity(TelleNiaActivity.class).setup().get();
		// Screens.open starts what the launcher started last for a result; the return type assumes
		// that is the login screen.
		return Screens.open(launcher);
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private String message() {
		// The newest dialog the shadow recorded; reading its message fails if none was shown.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void anEmailSignInStoresTheSessionAndTheLauncherOpensTheMap() throws Exception {
		final LoginActivity login = login();
		click(login, R.id.signin_friendswhere);
		type(login, R.id.field_email, "ana@example.com");
		type(login, R.id.field_password, "festival");
		click(login, R.id.btn_login);
		// A successful sign-in ends with the login screen finishing.
		await(login::isFinishing);

		assertTrue(preferences().contains("apiToken"));
		// The profile is stored as JSON text under UserProfile.
		assertEquals("Ana", JsonParser.parseString(preferences().getString("UserProfile", null)).getAsJsonObject().get("firstname").getAsString());
		Screens.back(login, launcher);
		assertEquals(MapActivity.class.getName(), Screens.next(launcher));
	}

	@Test
	public void anEmptyFieldOrAWrongPasswordGivesAMessageAndNoSignIn() throws Exception {
		final LoginActivity login = login();
		click(login, R.id.signin_friendswhere);
		type(login, R.id.field_email, "ana@example.com");
		click(login, R.id.btn_login);
		// Checked straight after the click with no wait, unlike the wrong-password message below,
		// which is awaited.
		assertEquals("Please fill in every field.", message());

		type(login, R.id.field_password, "wrong");
		click(login, R.id.btn_login);
		await(() -> message().equals("Wrong e-mail or password"));
		assertFalse(login.isFinishing());
		assertFalse(preferences().contains("apiToken"));
	}

	@Test
	public void signUpMakesAnAccountAndSignsIn() throws Exception {
		final LoginActivity login = login();
		click(login, R.id.signin_friendswhere);
		// btn_signup is clicked once before the name fields are typed and again to send them.
		click(login, R.id.btn_signup);
		type(login, R.id.field_firstname, "Dougie");
		type(login, R.id.field_lastname, "Maclean");
		type(login, R.id.field_email, "ana@example.com");
		type(login, R.id.field_password, "caledonia");
		click(login, R.id.btn_signup);
		await(() -> message().equals("This e-mail address already has an account"));

		type(login, R.id.field_email, "dougie@example.com");
		click(login, R.id.btn_signup);
		await(login::isFinishing);
		assertTrue(preferences().getString("UserProfile", "").contains("Dougie"));
		// The local database's profile is updated as well as the preference.
		assertEquals("Dougie", BaseActivity.db.getProfile().get("firstname").getAsString());
	}

	@Test
	public void facebookTwitterAndFoursquareSignInThroughTheirNetworks() throws Exception {
		// Parallel arrays: buttons[i] signs in through the network stored as refs[i].
		int[] buttons = { R.id.signin_facebook, R.id.signin_twitter, R.id.signin_foursquare };
		String[] refs = { "facebook", "twitter", "foursquare" };
		for (int i = 0; i < buttons.length; i++) {
			final LoginActivity login = login();
			click(login, buttons[i]);
			await(login::isFinishing);
			assertTrue(preferences().contains("apiToken"));
			// refs[i] is the failure message, naming the network whose flag is missing.
			assertTrue(refs[i], new DB(app).networkEnabled(refs[i]));
			// Logs out between rounds so the next launcher opens the login screen again.
			Auth.instance().logout(true);
		}
	}
}
