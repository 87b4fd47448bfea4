package com.lanvevel.tellenia.lib;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the app API server, built fluently and sent by execute() on its own thread. The
 * signed-in user's token goes along as the "token" parameter. The listener is told on the main
 * thread: a JSON reply, an HTTP error status with its JSON (JsonNull when the body is not JSON), or
 * a failure when no answer came.
 */
public class ServerRequest {

	public enum Method {
		GET, POST, PUT
	}

	public interface ServerRequestListener {
		void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response);

		void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response);

		void serverRequestDidFail();
	}

	/** Connect and read timeout in milliseconds. */
	public int timeout = 30000;

	private String path = "";
	private Method method = Method.GET;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private ServerRequestListener listener;

	/** The app API server, ending in a slash; the setting snapp.api.url points it elsewhere. */
	public static String base_url() {
		return System.getProperty("snapp.api.url", "http://api.app.example/");
	}

	public ServerRequest path(String path) {
		this.path = path;
		return this;
	}

	public ServerRequest method(Method method) {
		this.method = method;
		return this;
	}

	/** A null value leaves the parameter out. */
	public ServerRequest param(String name, String value) {
		if (value != null) {
			params.put(name, value);
		}
		return this;
	}

	public ServerRequest listener(ServerRequestListener listener) {
		this.listener = listener;
		return this;
	}

	public void execute() {
		String token = Auth.instance().token();
		final StringBuilder form = new StringBuilder();
		try {
			if (token != null) {
				form.append("token=").append(URLEncoder.encode(token, "UTF-8"));
			}
			for (Map.Entry<String, String> param : params.entrySet()) {
				form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		new Thread(new Runnable() {
			public void run() {
				send(form.toString());
			}
		}).start();
	}

	private void send(String form) {
		int status;
		JsonElement reply;
		try {
			String base = base_url();
			String url = base + (base.endsWith("/") ? "" : "/") + path;
			if (method == Method.GET && form.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + form;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod(method.name());
			if (method != Method.GET) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : read(in);
			connection.disconnect();
			try {
				reply = JsonParser.parseString(body);
			} catch (JsonParseException e) {
				reply = null;
			}
		} catch (IOException e) {
			status = -1;
			reply = null;
		}
		final int _status = status;
		final JsonElement _reply = reply;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (_status >= 200 && _status < 300 && _reply != null && !_reply.isJsonNull()) {
					listener.serverRequestDidReceiveResponse(ServerRequest.this, _reply);
				} else if (_status >= 400) {
					listener.serverRequestDidReceiveError(ServerRequest.this, _status, _reply == null ? JsonNull.INSTANCE : _reply);
				} else {
					listener.serverRequestDidFail();
				}
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
