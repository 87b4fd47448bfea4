/*
 * Runs map server requests on one background thread and hands results to callbacks or listeners on
 * that thread. Before each request it gets a session token: when none is held, it trades the
 * request key for one at the session path. A 401 reply drops the token and retries once with a new
 * one. Each JsonRequest subclass parses its reply and records the version and language the reply
 * reports. Requests fail until setRequestKey has been called, and a new key drops the current
 * token.
 */
package com.bradeto.mapapi.store;

import android.util.Log;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.Geometry;
import com.bradeto.mapapi.data.GeometryOverlay;
import com.bradeto.mapapi.data.MapPoint;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.standard.RouteInfo;
import com.bradeto.mapapi.standard.RouteManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the map server (setting snapp.indoor.url): trades the request key for a session token,
 * then loads communities, level geometry, themes and routes with the token in a "token" header.
 * Requests run one after another on the store's own thread, and their listeners are told there.
 */
public class DataStore
{
	/**
	 * Paths under the host; each request adds cid, level, language and version to them as path
	 * segments.
	 */
	private static final String COMMUNITY_PATH = "/v4/resources/communitymap/json";
	private static final String LEVEL_PATH = "/v4/resources/levelgeometry/json";
	private static final String SESSION_PATH = "/v4/resources/msession/json";

	public interface Callback<T>
	{
		void onLoaded(T data);

		/** errorCode is a BradetoErrors code. */
		void onError(int errorCode);
	}

	/**
	 * One thread with an unbounded queue runs requests one at a time in submission order. As a
	 * daemon it does not keep the process alive, and with core timeout allowed it ends after 30
	 * idle seconds and is created again on the next request.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), runnable -> {
				Thread thread = new Thread(runnable, "DataStore");
				thread.setDaemon(true);
				return thread;
			});
	/**
	 * Keyed by createRequestKey and used only by requests whose doRamCache is set; entries are
	 * never removed.
	 */
	private final Map<String, Object> ramCache = new ConcurrentHashMap<String, Object>();
	/**
	 * Read when each request is built, so a change applies only to requests made afterwards.
	 */
	private volatile String lang = "en";
	private String requestKey;
	/**
	 * Guarded by this object's lock; null until the first request trades the key, and cleared by
	 * setRequestKey or by a 401 reply.
	 */
	private String token;

	public DataStore()
	{
		executor.allowCoreThreadTimeOut(true);
	}

	public static String getHostUrl()
	{
		// The system property, read on each call, overrides the default host.
		return System.getProperty("snapp.indoor.url", "https://maps.bradeto.com");
	}

	public void setLang(String lang)
	{
		this.lang = lang;
	}

	public synchronized void setRequestKey(String key)
	{
		// Dropping the token makes the next request trade the new key.
		requestKey = key;
		token = null;
	}

	public void communityRequest(int cid, Callback<Community> callback)
	{
		// Type 0 marks community requests in the log and in the cache key.
		execute(new JsonRequest<Community>(cid, lang, -1, 0, COMMUNITY_PATH + "/cid/" + cid + "/lang/" + lang,
				BradetoErrors.COMMUNITY_MAP_PARSING_ERROR, callback) {
			Community parse(JSONObject json) throws Exception
			{
				return Community.load(json);
			}
		});
	}

	/** The geometry of one level; mapVersion -1 asks for the current map. */
	public void levelRequest(int cid, int levelId, int mapVersion, Callback<List<Geometry>> callback)
	{
		// Example: cid 5, level 2, lang en and version 7 give LEVEL_PATH +
		// /cid/5/lid/2/lang/en/version/7; with -1 the version segment is left out.
		String path = LEVEL_PATH + "/cid/" + cid + "/lid/" + levelId + "/lang/" + lang + (mapVersion != -1 ? "/version/" + mapVersion : "");
		execute(new JsonRequest<List<Geometry>>(cid, lang, mapVersion, 1, path, BradetoErrors.LEVEL_GEOM_PARSING_ERROR, callback) {
			List<Geometry> parse(JSONObject json) throws Exception
			{
				DrawingLevel level = DrawingLevel.load(json);
				// A reply without geometry counts as a parse failure, so the callback gets
				// LEVEL_GEOM_PARSING_ERROR rather than an empty list.
				if (!level.geometryLoaded())
					throw new IllegalArgumentException("level without geometry");
				return level.getGeometries();
			}
		});
	}

	public void themeRequest(ThemeDataListener listener, String family, String mapType, int mapTypeVersion)
	{
		execute(new ThemeRequestInfo(listener, family, mapType, mapTypeVersion, false, false, true));
	}

	/**
	 * Asks for the route between routeInfo's ends. The listener gets a layer named layerName with a
	 * line for each leg of the route, on its level, and markers at both ends.
	 */
	public void routeRequest(final int cid, final RouteInfo routeInfo, int mapVersion, final AnnotationResponseDataListener listener, final String layerName)
	{
		// A null path is reported at once on the caller's thread, before anything is queued.
		String path = routeInfo.getRouteUrl("", cid, mapVersion, lang);
		if (path == null)
		{
			listener.onLayerError(cid, BradetoErrors.FAILED_REQUEST);
			return;
		}
		// No callback is passed because onDataLoaded and onDataError are overridden to report to
		// the listener instead.
		execute(new JsonRequest<AnnotationLayer>(cid, lang, mapVersion, 3, path, BradetoErrors.RESPONSE_FORMAT_ERROR, null) {
			AnnotationLayer parse(JSONObject json) throws Exception
			{
				AnnotationLayer layer = new AnnotationLayer(layerName, "");
				// Each entry of rt is one leg, with its level id lid and its geometry g.
				JSONArray legs = json.getJSONArray("rt");
				for (int i = 0; i < legs.length(); i++)
					layer.addAnnotation(new GeometryOverlay(legs.getJSONObject(i).getInt("lid"), legs.getJSONObject(i).getJSONObject("g")));
				layer.addAnnotation(endMarker(json.getJSONObject("s"), RouteManager.START_ICON_NAME));
				layer.addAnnotation(endMarker(json.getJSONObject("e"), RouteManager.END_ICON_NAME));
				return layer;
			}

			@Override
			void onDataLoaded(AnnotationLayer layer)
			{
				// routeInfo comes back as the listener's refData; the version and language are the
				// reply's, falling back to those requested.
				listener.layerLoaded(cid, getResponseLanguage(layer), getResponseVersion(layer), layer, routeInfo);
			}

			@Override
			void onDataError(int error)
			{
				listener.onLayerError(cid, error);
			}
		});
	}

	private static MarkerOverlay endMarker(JSONObject end, String imageName) throws Exception
	{
		MarkerOverlay marker = new MarkerOverlay();
		marker.setImageNamed(imageName);
		marker.setLocation(new MapPoint((float) end.getDouble("mx"), (float) end.getDouble("my"), end.getInt("lid")));
		marker.setZIndex(1);
		return marker;
	}

	private <T> void execute(final RequestInfo<T> request)
	{
		executor.execute(new Runnable() {
			public void run()
			{
				try
				{
					String key = request.createRequestKey();
					@SuppressWarnings("unchecked")
					T data = request.doRamCache ? (T) ramCache.get(key) : null;
					// Requests that miss the cache or do not cache go to the server; a
					// RequestException from fetch skips the put, so failures are not cached.
					if (data == null)
					{
						data = fetch(request);
						if (request.doRamCache)
							ramCache.put(key, data);
					}
					// Runs on the store thread, so a listener that touches views has to move the
					// work to the UI thread itself.
					request.onDataLoaded(data);
				}
				catch (RequestException e)
				{
					Log.d("DataStore", "request type " + request.getRequestType() + " failed: " + e.getErrorCode(), e.getCause());
					request.onDataError(e.getErrorCode());
				}
			}
		});
	}

	/** Sends the request with the session token; a refused token is traded again once. */
	private <T> T fetch(RequestInfo<T> request) throws RequestException
	{
		URI uri = request.getRequestUri();
		// Attempt 0 is the first try; a 401 there drops the token and loops once, so token()
		// trades the key again; a second 401 fails with NOT_AUTHORIZED.
		for (int attempt = 0;; attempt++)
		{
			// Holds the store's lock and may block on the session request.
			String sessionToken = token();
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection) uri.toURL().openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				connection.setRequestProperty("token", sessionToken);
				int status = connection.getResponseCode();
				if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
				{
					// Clears the token only if it is still the one just sent, so a newer token set
					// by setRequestKey's caller is kept.
					dropToken(sessionToken);
					if (attempt == 0)
						continue;
					throw new RequestException(BradetoErrors.NOT_AUTHORIZED, null);
				}
				if (status != HttpURLConnection.HTTP_OK)
					throw new RequestException(BradetoErrors.FAILED_REQUEST, new IOException("HTTP " + status + " " + uri));
				try (InputStream in = connection.getInputStream())
				{
					// Parse failures come back with the request's own error code, since
					// parseResponse throws RequestException and not IOException.
					return request.parseResponse(in);
				}
			}
			catch (IOException e)
			{
				// Connection and read failures, including timeouts after 15 s to connect or 30 s
				// to read, become FAILED_REQUEST.
				throw new RequestException(BradetoErrors.FAILED_REQUEST, e);
			}
			finally
			{
				// Runs on every path, including the continue that retries.
				if (connection != null)
					connection.disconnect();
			}
		}
	}

	private synchronized void dropToken(String sessionToken)
	{
		if (sessionToken.equals(token))
			token = null;
	}

	private synchronized String token() throws RequestException
	{
		if (token != null)
			return token;
		// Without a key, it fails without touching the network.
		if (requestKey == null)
			throw new RequestException(BradetoErrors.INVALID_SESSION_KEY_ERROR, null);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URI(getHostUrl() + SESSION_PATH).toURL().openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("key", requestKey);
			int status = connection.getResponseCode();
			// 401 or 403 means the key was refused; any other status other than 200 is
			// SESSION_ERROR.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
				throw new RequestException(BradetoErrors.INVALID_SESSION_KEY_ERROR, null);
			if (status != HttpURLConnection.HTTP_OK)
				throw new RequestException(BradetoErrors.SESSION_ERROR, null);
			try (InputStream in = connection.getInputStream())
			{
				// The reply is JSON holding the token in its token field; a missing field throws
				// and becomes SESSION_ERROR below.
				token = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("token");
			}
			return token;
		}
		catch (RequestException e)
		{
			// Rethrown as is, so the specific codes above are not turned into SESSION_ERROR by the
			// general catch.
			throw e;
		}
		catch (Exception e)
		{
			throw new RequestException(BradetoErrors.SESSION_ERROR, e);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/** A request for JSON under the host: the subclass reads the reply, the callback hears of it. */
	private abstract static class JsonRequest<T> extends RequestInfo<T>
	{
		private final String path;
		private final int type;
		private final int parseError;
		private final Callback<T> callback;
		/**
		 * -1 until a reply is parsed; afterwards it is the reply's v, or the requested version
		 * when v is absent.
		 */
		private int replyVersion = -1;
		private String replyLang;

		JsonRequest(int cid, String lang, int version, int type, String path, int parseError, Callback<T> callback)
		{
			super(cid, lang, version, false, false, false);
			this.path = path;
			this.type = type;
			this.parseError = parseError;
			this.callback = callback;
			// Starts as the requested language, so getResponseLanguage has a value even if the
			// reply names none.
			this.replyLang = lang;
		}

		abstract T parse(JSONObject json) throws Exception;

		URI getRequestUri() throws RequestException
		{
			try
			{
				return new URI(getHostUrl() + path);
			}
			catch (Exception e)
			{
				throw new RequestException(BradetoErrors.INVALID_URL, e);
			}
		}

		T parseResponse(InputStream stream) throws RequestException
		{
			try
			{
				JSONObject json = new JSONObject(getStringFromInputStream(stream));
				replyVersion = json.optInt("v", version);
				replyLang = json.optString("lang", lang);
				return parse(json);
			}
			catch (Exception e)
			{
				// Any failure while reading or parsing, including one thrown by parse, is reported
				// with the request's parse error code.
				throw new RequestException(parseError, e);
			}
		}

		int getResponseVersion(T data) { return replyVersion; }

		String getResponseLanguage(T data) { return replyLang; }

		/**
		 * Needs a non-null callback unless a subclass overrides both methods, as routeRequest
		 * does.
		 */
		void onDataLoaded(T data) { callback.onLoaded(data); }

		void onDataError(int error) { callback.onError(error); }

		/**
		 * The path already holds cid, level, language and version, and the type keeps different
		 * kinds of request apart, so equal keys mean the same resource.
		 */
		String createRequestKey() { return type + "|" + path; }

		int getRequestType() { return type; }
	}
}
