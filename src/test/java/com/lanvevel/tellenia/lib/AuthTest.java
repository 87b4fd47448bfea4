/*
 * Signs in against the stub API server and checks what a session leaves behind: a token, the
 * stored UserProfile preference, and DB entries for the profile, linked networks and auto check-in
 * places. It also checks that logout clears these here and ends the token on the server.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends AppServerTestBase {

	@Test
	public void aWrongPasswordIsRefusedAndARightOneStoresTheSession() throws Exception {
		// A wrong password and an empty one give different messages, and neither stores a token.
		assertEquals("Wrong e-mail or password", signIn("ana@example.com", "fringe").get("failed").getAsString());
		assertEquals("Please enter your e-mail and password", signIn("ana@example.com", "").get("failed").getAsString());
		assertNull(Auth.instance().token());

		signIn("ana@example.com", "festival");
		assertNotNull(Auth.instance().token());
		String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("UserProfile", "");
		assertTrue(stored.contains("\"firstname\":\"Ana\""));
		// A fresh DB reads what sign-in stored: the last name, friendswhere enabled and two auto
		// check-in places.
		DB db = new DB(app);
		assertEquals("Fraser", db.getProfile().get("lastname").getAsString());
		assertTrue(db.networkEnabled("friendswhere"));
		assertEquals(2, db.getAutocheckins().size());
	}

	@Test
	public void logoutEndsTheSessionOnTheServerAndHere() throws Exception {
		signIn("ana@example.com", "festival");
		final String token = Auth.instance().token();
		Auth.instance().logout(false);
		assertNull(Auth.instance().token());
		assertNull(new DB(app).getProfile());
		// The server may end the session after logout returns, so the request is repeated until it
		// gets 401. The checked exception is wrapped because BooleanSupplier cannot throw it.
		await(() -> {
			try {
				return send(new ServerRequest().path("checkin.json").param("token", token)).status == 401;
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
	}
}
