/*
 * Gives tests that talk to the app's API a fresh stub server for each test, reachable through the
 * snapp.api.url system property, plus a DB on the Robolectric application. After each test the
 * server is stopped and the property cleared. The helpers send a request or sign in, then pump the
 * main looper with await until a listener has answered, because the tests run that looper by hand.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.servers.AppServer;

/** Starts a fresh app API server stand-in for each test and points snapp.api.url at it. */
public abstract class AppServerTestBase {

	protected AppServer server;
	protected Application app;

	/** What a ServerRequest's listener was told. */
	protected static class Reply implements ServerRequest.ServerRequestListener {
		/**
		 * These flags are volatile so the polling in await sees writes made on whichever thread
		 * runs the callback.
		 */
		volatile boolean done, failed;
		/**
		 * Stays at 200 unless the error callback sets it, because the success callback never
		 * touches it.
		 */
		int status = 200;
		JsonElement body;

		public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
			body = response;
			done = true;
		}

		public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
			this.status = status;
			body = response;
			done = true;
		}

		public void serverRequestDidFail() {
			failed = done = true;
		}
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take any free port. The cast requires newServer to return an
		// AppServer.
		server = (AppServer) newServer().start(0);
		// The trailing slash lets relative paths such as "checkin.json" be joined straight onto
		// the URL.
		System.setProperty("snapp.api.url", server.url() + "/");
		app = RuntimeEnvironment.getApplication();
		new DB(app);
	}

	/**
	 * Subclasses can override this to serve a differently set-up AppServer.
	 */
	protected AppServer newServer() throws IOException {
		return new AppServer();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("snapp.api.url");
	}

	/** Runs the main looper until the condition holds (30 s at most). */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each sleep, so one that already holds returns at once
		// without idling. After 30 s the assertion fails the test.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper for half a second, for things that must not happen. */
	protected static void settle() throws InterruptedException {
		// This always runs the full 500 ms, giving anything that should not happen the chance to
		// happen before the test asserts.
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected Reply send(ServerRequest request) throws InterruptedException {
		final Reply reply = new Reply();
		request.listener(reply).execute();
		await(() -> reply.done);
		return reply;
	}

	protected JsonObject signIn(String email, String password) throws InterruptedException {
		// A one-element array lets the anonymous listener hand back its result. A failure becomes
		// an object whose "failed" key holds the message, so callers can tell the two apart.
		final JsonObject[] outcome = new JsonObject[1];
		Auth.instance().login(app, email, password, new Auth.AuthListener() {
			public void authDidSucceed(JsonObject profile) {
				outcome[0] = profile;
			}

			public void authDidFail(String message) {
				outcome[0] = new JsonObject();
				outcome[0].addProperty("failed", message);
			}
		});
		await(() -> outcome[0] != null);
		return outcome[0];
	}
}
