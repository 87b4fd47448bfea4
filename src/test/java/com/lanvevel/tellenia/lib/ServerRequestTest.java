/*
 * Exercises ServerRequest against the stub server. A signed-in PUT creates a check-in, and the GET
 * that MapActivity uses returns it only when it lies in the box and was created no earlier than
 * since. A request that is not signed in reaches the error callback with its status, and one the
 * server never answers reaches the failure callback.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest extends AppServerTestBase {

	/** A GET the way MapActivity.loadCheckins asks; true when the check-in is in the reply. */
	private boolean found(int id, double minlat, double maxlat, double minlon, double maxlon, long since) throws InterruptedException {
		// Numbers are sent as strings built by concatenation, with zoom fixed at 16.
		Reply reply = send(new ServerRequest().path("checkin.json").method(ServerRequest.Method.GET)
				.param("maxlat", "" + maxlat).param("maxlon", "" + maxlon).param("minlat", "" + minlat)
				.param("minlon", "" + minlon).param("since", "" + since).param("zoom", "16"));
		assertEquals(200, reply.status);
		// The reply's check-ins sit in a "checkins" array, matched here by id.
		for (JsonElement checkin : reply.body.getAsJsonObject().getAsJsonArray("checkins")) {
			if (checkin.getAsJsonObject().get("id").getAsInt() == id) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aCheckinIsFoundInItsBoxAndSinceItsTime() throws Exception {
		signIn("ana@example.com", "festival");
		Reply put = send(new ServerRequest().path("checkin.json").method(ServerRequest.Method.PUT)
				.param("type", "1").param("placeid", null).param("latitude", "56.5").param("longitude", "-4.5")
				.param("comment", "Up Ben Lawers"));
		assertEquals(200, put.status);
		int id = put.body.getAsJsonObject().get("id").getAsInt();
		long created = put.body.getAsJsonObject().get("created").getAsLong();

		// The point at 56.5, -4.5 lies in the 56.4 to 56.6 by -4.6 to -4.4 box and is missing from
		// the 55.9 to 56.0 one. A since equal to created still finds it but created + 1 does not,
		// so since is inclusive.
		assertTrue(found(id, 56.4, 56.6, -4.6, -4.4, 0));
		assertTrue(found(id, 56.4, 56.6, -4.6, -4.4, created));
		assertFalse(found(id, 55.9, 56.0, -3.3, -3.1, 0));
		assertFalse(found(id, 56.4, 56.6, -4.6, -4.4, created + 1));
	}

	@Test
	public void anErrorStatusAndNoAnswerReachTheirCallbacks() throws Exception {
		// Without sign-in the server answers 401 with an error body, which arrives through
		// serverRequestDidReceiveError.
		Reply refused = send(new ServerRequest().path("checkin.json"));
		assertEquals(401, refused.status);
		assertEquals("Please sign in", refused.body.getAsJsonObject().get("error").getAsString());

		// Once the server is stopped nothing answers, so serverRequestDidFail sets failed.
		server.stop();
		Reply unanswered = send(new ServerRequest().path("checkin.json"));
		assertTrue(unanswered.failed);
	}
}
