package com.lanvevel.tellenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.lanvevel.tellenia.lib.ServerRequest;

import org.robolectric.Robolectric;

/** The host's part between screens: starting what a screen starts and handing results back. */
public final class Screens {

	/** Starts, as Android would, the activity that from started last for a result. */
	public static <T extends Activity> T open(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return screen;
	}

	/** Hands a finished screen's result to the screen that started it. */
	public static void back(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** The class name of the activity from started last for a result (left for open to start). */
	public static String next(Activity from) {
		return shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName();
	}

	public static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** What the app API server answers to the request (JsonNull when it can't be reached). */
	public static JsonElement reply(ServerRequest request) throws InterruptedException {
		final JsonElement[] body = new JsonElement[1];
		request.listener(new ServerRequest.ServerRequestListener() {
			public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
				body[0] = response;
			}

			public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
				body[0] = response;
			}

			public void serverRequestDidFail() {
				body[0] = JsonNull.INSTANCE;
			}
		}).execute();
		for (int i = 0; body[0] == null && i < 2000; i++) {
			Thread.sleep(5);
			idle();
		}
		return body[0];
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
