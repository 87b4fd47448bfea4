/*
 * Signs the user in and out against the app API. login, signup and loginWithNetwork each attach
 * the caller's context and hand a request to signIn. signIn posts the request, and only a reply
 * holding a "token" and a "profile" object is stored through store before the listener is told of
 * success. Every other outcome reaches authDidFail with a message. The context is a static field
 * shared with DB and AutoCheckin, so token() and logout do nothing until something has attached
 * it.
 */
package com.lanvevel.tellenia.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The signed-in session. Sign-in (e-mail and password, sign-up, or a network's access token)
 * stores the server's token as "apiToken" and the profile as "UserProfile" in the default shared
 * preferences, and the profile, its networks and auto check-in places in the DB. The listener is
 * told on the main thread.
 */
public class Auth {

	public interface AuthListener {
		void authDidSucceed(JsonObject profile);

		void authDidFail(String message);
	}

	/**
	 * Created on the first instance() call and reused after that.
	 */
	private static Auth instance;

	/** The application's context, handed over by DB and the sign-in calls. */
	static Context context;

	public static Auth instance() {
		if (instance == null) {
			instance = new Auth();
		}
		return instance;
	}

	static void attach(Context context) {
		// Keeping the application context means the static field does not hold on to the passed
		// activity. The passed context is used only when it has no application context.
		Auth.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public String token() {
		// null before any attach, and also when no sign-in has stored a token.
		return context == null ? null : preferences().getString("apiToken", null);
	}

	public void login(Context context, String email, String password, AuthListener listener) {
		attach(context);
		signIn(new ServerRequest().path("auth/login.json").param("email", email).param("password", password), listener);
	}

	public void signup(Context context, String email, String password, String firstname, String lastname, String phone, AuthListener listener) {
		attach(context);
		signIn(new ServerRequest().path("auth/signup.json").param("email", email).param("password", password)
				.param("firstname", firstname).param("lastname", lastname).param("phone", phone), listener);
	}

	/** Signs in with a network's access token (ref "facebook", "twitter", "foursquare"). */
	public void loginWithNetwork(Context context, String ref, String accessToken, AuthListener listener) {
		attach(context);
		signIn(new ServerRequest().path("auth/network.json").param("ref", ref).param("access_token", accessToken), listener);
	}

	/**
	 * Tells the server unless skipApiLogout, then forgets the token and the profile.
	 */
	public void logout(boolean skipApiLogout) {
		// Before any attach there are no preferences or database to clear.
		if (context == null) {
			return;
		}
		// The server is told only while a token is stored, and this happens before the token is
		// removed below.
		if (!skipApiLogout && token() != null) {
			new ServerRequest().path("auth/logout.json").method(ServerRequest.Method.POST).execute();
		}
		// Local state is cleared regardless of how the logout request turns out, since no listener
		// is set on it.
		preferences().edit().remove("apiToken").remove("UserProfile").commit();
		// Only the profile table is cleared. Stored networks and auto check-in places are left as
		// they are.
		new DB(context).deleteProfile();
	}

	private void signIn(ServerRequest request, final AuthListener listener) {
		request.method(ServerRequest.Method.POST).listener(new ServerRequest.ServerRequestListener() {
			public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
				// A reply that is not an object becomes an empty object, which then fails the
				// check below.
				JsonObject reply = response.isJsonObject() ? response.getAsJsonObject() : new JsonObject();
				if (reply.get("token") == null || reply.get("profile") == null || !reply.get("profile").isJsonObject()) {
					listener.authDidFail("The server sent no session.");
					return;
				}
				JsonObject profile = reply.getAsJsonObject("profile");
				store(reply.get("token").getAsString(), profile);
				listener.authDidSucceed(profile);
			}

			public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
				// A status of 401 with no "error" field, for example, gives "Sign-in failed
				// (401)."
				JsonElement error = response.isJsonObject() ? response.getAsJsonObject().get("error") : null;
				listener.authDidFail(error != null ? error.getAsString() : "Sign-in failed (" + status + ").");
			}

			public void serverRequestDidFail() {
				listener.authDidFail("The server could not be reached. Please try again.");
			}
		}).execute();
	}

	/**
	 * The token and the profile JSON go to preferences first. Then the photo URL and names go to
	 * the DB, with any missing one stored as "".
	 */
	private void store(String token, JsonObject profile) {
		preferences().edit().putString("apiToken", token).putString("UserProfile", profile.toString()).commit();
		DB db = new DB(context);
		db.storeProfile(string(profile, "profile_photo_url"), string(profile, "firstname"), string(profile, "lastname"));
		// When "autocheckins" is absent, the stored places are kept. DB also ignores a value that
		// is not an array.
		if (profile.get("autocheckins") != null) {
			db.storeAutocheckins(profile.get("autocheckins"));
		}
		if (profile.get("networks") != null && profile.get("networks").isJsonObject()) {
			// Only the keys are used. Each listed network is stored with check-in sharing on, and
			// networks not listed are not removed.
			for (Map.Entry<String, JsonElement> network : profile.getAsJsonObject("networks").entrySet()) {
				db.storeNetwork(network.getKey());
			}
		}
	}

	private static String string(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
