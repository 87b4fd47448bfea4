/*
 * Checks that HttpUtil.post sends a file bigger than its read chunk to the server as a single
 * multipart part, with the query string carried in the URL, and lets go of the file once done. A
 * stub server stores the raw query and request body and answers "stored". After the server stops,
 * the test rebuilds the expected part head and closing boundary around the random photo bytes and
 * compares the body slice by slice.
 */
package com.tellenia.android.sdk.adwhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import stubs.servers.StubServer;

public class HttpUtilTest {

	/** Whether this process still has the file open (Linux lists its open files in /proc/self/fd). */
	private static boolean held(File file) throws java.io.IOException {
		// Each entry is a symbolic link, so its canonical path is the path of the file that
		// descriptor has open.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(file.getCanonicalPath()))
				return true;
		return false;
	}

	@Test
	public void multipartUploadArrivesWhole() throws Exception {
		// Slot 0 takes the raw query and slot 1 the body; the array lets the anonymous handler
		// hand them back to the test.
		final byte[][] received = new byte[2][];
		StubServer server = new StubServer() {
			@Override
			protected void handle(HttpExchange exchange) throws java.io.IOException {
				received[0] = exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8);
				received[1] = body(exchange);
				send(exchange, 200, "text/plain", "stored".getBytes(StandardCharsets.UTF_8));
			}
		}.start(0);
		// larger than the 1 MiB the upload reads at a time
		byte[] photo = new byte[1500 * 1024];
		// A fixed seed keeps the 1,536,000 photo bytes the same on every run.
		new Random(7).nextBytes(photo);
		File file = File.createTempFile("photo", ".jpg");
		try {
			Files.write(file.toPath(), photo);
			assertEquals("stored", HttpUtil.post(server.url() + "/photo", "user=7", file.getPath()));
			// A stream the upload left open would still be listed under /proc/self/fd.
			assertFalse(held(file));
		} finally {
			server.stop();
			file.delete();
		}

		assertEquals("user=7", new String(received[0], StandardCharsets.UTF_8));
		byte[] head = ("--*****\r\nContent-Disposition: form-data; name=\"profile_PIC\";filename=\"" + file.getPath()
				+ "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = "\r\n--*****--\r\n".getBytes(StandardCharsets.UTF_8);
		byte[] body = received[1];
		// Checking the total length first means the three slices below cover the whole body
		// exactly.
		assertEquals(head.length + photo.length + tail.length, body.length);
		assertArrayEquals(head, Arrays.copyOfRange(body, 0, head.length));
		assertArrayEquals(photo, Arrays.copyOfRange(body, head.length, head.length + photo.length));
		assertArrayEquals(tail, Arrays.copyOfRange(body, head.length + photo.length, body.length));
	}
}
