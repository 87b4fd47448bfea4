/*
 * Downloads one community's building list, each building's level geometry and its directory of
 * names over HTTP, and turns every fetched level into a MapVenue with perimeters, named rooms,
 * bounds, a centroid and a floor list. A session token is fetched first through GetTokenTask into
 * the static token field, and every later GET sends it in a "token" header. For each building, the
 * parse methods read a map-to-geographic transform into mapToLatLon and the two offset fields, and
 * mapXYtoLonLat uses that shared state to turn every map point into integer micro-degrees.
 * parseCommunitySimple requests only the first level of each building, while parseWholeCommunity
 * requests all of them. Every network and parse call blocks the calling thread.
 */
package com.tellenia.android.sdk.bradeto.json;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.tellenia.android.sdk.map.json.BasicBlock;
import com.tellenia.android.sdk.map.json.MapVenue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one Bradeto community, its level geometry and its directory over HTTP, and turns each
 * level into a MapVenue with perimeters, rooms and a floor list. The request and parse methods
 * block, so they belong off the UI thread.
 */
public class BradetoCommunityManager {
	/**
	 * Base of every request path, read once per instance from the system property
	 * "snapp.indoor.url" with a built-in default.
	 */
	private final String BRADETO_URL = System.getProperty("snapp.indoor.url", "https://maps.bradeto.com");

	private static final String BRADETO_KEY = "YOUR_BRADETO_KEY";

	/**
	 * Language segment placed at the end of the community, directory and level paths, so the names
	 * in the responses follow it.
	 */
	private String requestLang = "en";

	/**
	 * Affine map-to-geographic transform of the building being parsed, rebuilt for each building.
	 * mapXYtoLonLat needs it set first, so calling that method before a parse reaches a building
	 * fails on a null matrix.
	 */
	private Matrix mapToLatLon;
	/**
	 * Translation added after the matrix mapping: longitude for map x of 0 and latitude for map y
	 * of 0. Like the matrix it is overwritten per building, so two parses at once on one instance
	 * would mix their transforms.
	 */
	private double lonForMapX0;
	private double latForMapY0;

	/**
	 * Static prefix for icon downloads; httpRequestIcon appends the category and ".png".
	 */
	private static final String ICON_URL = System.getProperty("snapp.icons.url", "http://www.icons.example") + "/api/images/thumb_";

	private String requestKey;
	private int requestVersion = -1;

	/**
	 * Static, so every instance shares it. Set only on the main thread by
	 * GetTokenTask.onPostExecute and cleared by resetSessionToken; the request methods send
	 * whatever value it holds at call time.
	 */
	private static String token = "";

	/**
	 * Bradeto community ID
	 */
	private int cid = 0;

	/**
	 * 
	 * @param communityId
	 *            - Bradeto community ID to call
	 */
	public BradetoCommunityManager(int communityId) {
		// Only the id is stored; no request is made until one of the request or parse methods is
		// called.
		this.cid = communityId;
	}

	/**
	 * Callback that fires on the main thread after the new token has been stored in the shared
	 * field, so code run from onReceived can already make authenticated requests.
	 */
	public interface OnSessionTokenReceivedListener {
		void onReceived();
	}

	/**
	 * Fetches a token off the main thread and publishes it. The result is written to the static
	 * field only in onPostExecute, so readers on the main thread see it after the task ends.
	 */
	private class GetTokenTask extends AsyncTask<Void, Void, Void> {
		private String aToken = "";
		private String aKey = "";
		private OnSessionTokenReceivedListener listener = null;

		public GetTokenTask(String key) {
			this.aKey = key;
		}

		public GetTokenTask(String key, OnSessionTokenReceivedListener l) {
			this.aKey = key;
			this.listener = l;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Raises the priority of the pool thread running this task, so the token request
			// competes less with other background work.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			// requestToken returns null on any failure, and that null is what gets published.
			aToken = requestToken(aKey);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			// The token is stored before the listener runs, so a listener may start requests at
			// once.
			BradetoCommunityManager.token = aToken;
			if (listener != null) {
				listener.onReceived();
			}
		}
	}

	/**
	 * Starts the asynchronous token fetch and returns immediately; requests made before the task
	 * ends still send the previous token.
	 */
	public void getSessionToken() {
		GetTokenTask task = new GetTokenTask(BRADETO_KEY);
		task.execute((Void) null);
	}

	/**
	 * Same as the no-argument form, but l is told when the token is in place; this is the way to
	 * order requests after authentication.
	 */
	public void getSessionToken(OnSessionTokenReceivedListener l) {
		GetTokenTask task = new GetTokenTask(BRADETO_KEY, l);
		task.execute((Void) null);
	}

	/**
	 * Changes the community used by later requests and parses; a parse already running keeps its
	 * own copy read at its start.
	 */
	public void setCid(int cid) {
		this.cid = cid;
	}

	/**
	 * Clears the shared token for every instance; requests then send an empty header until a new
	 * token is fetched.
	 */
	public void resetSessionToken() {
		BradetoCommunityManager.token = "";
	}

	/**
	 * GETs the community map for cid in requestLang and returns the response body as one string.
	 * Any failure, including a bad URI or network error, is printed and leaves the result empty,
	 * so callers get "" rather than null.
	 */
	public String httpRequestCommunity() {
		String result = "";

		try {
			String url_extend;
			url_extend = "/v4/resources/communitymap/json/cid/" + this.cid
					+ "/lang/" + this.requestLang;
			URI uri = new URI(BRADETO_URL + url_extend);
			HttpClient client = new DefaultHttpClient();
			HttpGet httpget = new HttpGet();
			httpget.setURI(uri);
			// Authentication rides in this header; its value is the static token at the time of
			// the call.
			httpget.addHeader("token", token);
			HttpResponse response = client.execute(httpget);
			InputStream is = response.getEntity().getContent();
			result = getStringFromInputStream(is);
			is.close();
			// Each call creates its own client, so shutting down its connection manager here
			// releases that connection only.
			client.getConnectionManager().shutdown();

			Log.d("bradeto hack", "bradeto community json string: " + result);

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same request pattern as httpRequestCommunity, for a building's directory. The argument is
	 * placed in the "did" path segment; the parse methods pass the building id read from the
	 * community response.
	 */
	public String httpRequestDirectory(int bid) {
		String result = "";

		try {
			String url_extend = "/v4/resources/directory/json/cid/" + this.cid
					+ "/did/" + bid + "/lang/" + this.requestLang;
			URI uri = new URI(BRADETO_URL + url_extend);
			HttpClient client = new DefaultHttpClient();
			HttpGet httpget = new HttpGet();
			httpget.setURI(uri);
			httpget.addHeader("token", token);
			HttpResponse response = client.execute(httpget);
			InputStream is = response.getEntity().getContent();
			result = getStringFromInputStream(is);
			is.close();
			client.getConnectionManager().shutdown();

			Log.d("bradeto hack", "bradeto detail json string: " + result);

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same request pattern, for the geometry of one level. mapId is the level id from the
	 * building's "lvl" list, and the JSON returned carries that id again under "id", which the
	 * parse methods map back to a floor number.
	 */
	public String httpRequestLevel(int mapId) {
		String result = "";

		try {

			String url_extend;

			url_extend = "/v4/resources/levelgeometry/json/cid/" + this.cid
					+ "/lid/" + mapId + "/lang/" + this.requestLang;

			URI uri = new URI(BRADETO_URL + url_extend);

			HttpClient client = new DefaultHttpClient();
			HttpGet httpget = new HttpGet();
			httpget.setURI(uri);
			httpget.addHeader("token", token);
			HttpResponse response = client.execute(httpget);
			InputStream is = response.getEntity().getContent();
			result = getStringFromInputStream(is);
			is.close();
			client.getConnectionManager().shutdown();

			Log.d("bradeto hack", "bradeto level json string: " + result);

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Static download of a category icon with no token header. Returns null when the URL is bad,
	 * the connection fails or the bytes cannot be decoded, and never throws.
	 */
	public static Bitmap httpRequestIcon(String category) {
		Bitmap iconBitmap = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		String imageurl = ICON_URL + category + ".png";
		HttpURLConnection conn = null;

		try {
			URL url = new URL(imageurl);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);
			// BitmapFactory returns null rather than throwing when the data is not a decodable
			// image.
			iconBitmap = BitmapFactory.decodeStream(bis);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
		} finally {
			// Both streams are closed; errors while closing are ignored, so the bitmap already
			// decoded is still returned.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}

		System.gc();
		return iconBitmap;
	}

	/**
	 * POSTs the key in a "key" header and reads the "token" field from the JSON reply. Every
	 * failure is logged and gives null. The value is only returned; storing it in the shared field
	 * is left to the caller.
	 */
	public String requestToken(String key) {
		// This local hides the static field of the same name, so nothing here changes the shared
		// token.
		String token = null;
		BufferedReader in = null;
		try {

			String url_extend = "/v4/resources/msession/json";
			URI uri = new URI(BRADETO_URL + url_extend);
			HttpClient client = new DefaultHttpClient();
			HttpPost httppost = new HttpPost();
			httppost.setURI(uri);
			httppost.addHeader("key", key);
			HttpResponse response = client.execute(httppost);

			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
			StringBuilder sb = new StringBuilder();
			String line = "";
			while (true) {
				line = in.readLine();
				if (line == null)
					break;
				sb.append(line);
			}
			String result = sb.toString();

			JSONObject tokenregion = new JSONObject(result);
			// getString throws when the field is absent, and that exception also ends in the null
			// return.
			token = tokenregion.getString("token");

			Log.d("bradeto hack", "session token received");

		} catch (Exception e) {
			Log.e("bradeto hack", Log.getStackTraceString(e));
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}

		return token;
	}

	/**
	 * Reads the stream to its end with the platform default charset and joins the lines with no
	 * separator, so line breaks are dropped; a body "{\n}" becomes "{}". The stream is not closed
	 * here; callers close it.
	 */
	public String getStringFromInputStream(InputStream is) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		while (true) {
			final String line = in.readLine();
			if (line == null)
				break;
			sb.append(line);
		}

		return sb.toString();
	}

	/**
	 * Applies the building transform, then adds the offsets. The matrix values hold t[0], t[2] in
	 * the first row and t[1], t[3] in the second, so lon = t0*x + t2*y + t4 and lat = t1*x + t3*y
	 * + t5. Example with t = {0.00001, 0, 0, -0.00001, 8.5, 47.3} and point (100, 200): lon =
	 * 0.001 + 8.5 = 8.501, lat = -0.002 + 47.3 = 47.298. Results are written into lonlat, which
	 * must hold at least two floats.
	 */
	private void mapXYtoLonLat(float[] lonlat, float[] xy) {
		mapToLatLon.mapPoints(lonlat, xy);
		lonlat[0] += lonForMapX0;
		lonlat[1] += latForMapY0;

	}

	/**
	 * Reads to end of stream and decodes it as UTF-8. Does not close the stream.
	 */
	public String inputStreamToString(InputStream in) throws IOException {
		return BradetoDataParser.inputStreamToString(in);
	}

	/**
	 * Builds one MapVenue per building from that building's first level only. Every request runs
	 * on the calling thread, so this must not run on the main thread. The result may hold fewer
	 * buildings than the response when a JSON error at building level stops the loop.
	 */
	public ArrayList<MapVenue> parseCommunitySimple() {
		final ArrayList<MapVenue> buildings = new ArrayList<MapVenue>();

		String jsonComMapString = null;
		JSONObject jsonComMap = null;
		JSONArray jsonBuildings = null;

		// request community on Internet
		jsonComMapString = this.httpRequestCommunity();

		Log.d("Bradeto", "com:" + jsonComMapString);

		// httpRequestCommunity never returns null. A failed request returns empty text, which
		// fails to parse and ends in the outer catch with an empty list.
		if (jsonComMapString != null) {
			try {
				jsonComMap = new JSONObject(jsonComMapString);
				// Each element of "d" is a building with a transform "t", a name "nm", an id "id"
				// and a level list "lvl".
				jsonBuildings = jsonComMap.getJSONArray("d");

				int cid = this.cid;
				HashMap<Integer, String> completeFloorList;
				ArrayList<Integer> indexList;
				HashMap<Integer, Integer> mapIdFloorMap;

				HashMap<Integer, String> idName = null;

				ArrayList<String> arrayJsonLevel = null;
				// the first entry is skipped when there is more than one
				int firstBuilding = jsonBuildings.length() > 1 ? 1 : 0;
				// With three entries in "d" the loop visits indices 1 and 2; with one entry it
				// visits index 0. So nD > 0 below holds exactly when the response lists more than
				// one building.
				for (int nD = firstBuilding; nD < jsonBuildings.length(); nD++) {
					{
						// Fresh per building, so floor numbers and directory names never leak from
						// one building into the next.
						completeFloorList = new HashMap<Integer, String>();
						indexList = new ArrayList<Integer>();

						mapIdFloorMap = new HashMap<Integer, Integer>();
						idName = new HashMap<Integer, String>();

						arrayJsonLevel = new ArrayList<String>();

						float[] floatJsonMapToLatLon = new float[9];

						final JSONArray mapToLatLonArray = jsonComMap
								.getJSONArray("d").getJSONObject(nD)
								.getJSONArray("t");

						// t[0..3] go into the linear part of an android.graphics.Matrix (scale x,
						// skew y, skew x, scale y); the translation and perspective slots stay at
						// identity.
						floatJsonMapToLatLon[0] = (float) mapToLatLonArray
								.getDouble(0);
						floatJsonMapToLatLon[3] = (float) mapToLatLonArray
								.getDouble(1);
						floatJsonMapToLatLon[1] = (float) mapToLatLonArray
								.getDouble(2);
						floatJsonMapToLatLon[4] = (float) mapToLatLonArray
								.getDouble(3);
						floatJsonMapToLatLon[2] = 0;
						floatJsonMapToLatLon[5] = 0;
						floatJsonMapToLatLon[6] = 0;
						floatJsonMapToLatLon[7] = 0;
						floatJsonMapToLatLon[8] = 1;
						this.mapToLatLon = new Matrix();
						this.mapToLatLon.setValues(floatJsonMapToLatLon);
						// t[4] and t[5] are kept as doubles and added separately in mapXYtoLonLat
						// rather than placed in the matrix.
						lonForMapX0 = mapToLatLonArray.getDouble(4);
						latForMapY0 = mapToLatLonArray.getDouble(5);

						String buildingName = jsonComMap.getJSONArray("d")
								.getJSONObject(nD).getString("nm");

						int did = jsonComMap.getJSONArray("d")
								.getJSONObject(nD).getInt("id");
						JSONArray jsonArrayFloorList = jsonComMap
								.getJSONArray("d").getJSONObject(nD)
								.getJSONArray("lvl");

						// only the first level is requested
						for (int i = 0; i < 1; i++) {
							// When "lvl" is empty, getJSONObject(0) throws; the outer catch then
							// ends the whole parse and returns the buildings built so far.
							JSONObject floorIndexValue = jsonArrayFloorList
									.getJSONObject(i);
							int index = floorIndexValue.getInt("z");
							String floorName = floorIndexValue.getString("nm");
							int mapId = floorIndexValue.getInt("id");

							// The floor list maps z to level name in response order, and
							// mapIdFloorMap lets the level response's own id be turned back into z
							// later.
							completeFloorList.put(index, floorName);
							indexList.add(index);
							mapIdFloorMap.put(mapId, index);
							// Level bodies are fetched one after another before any is parsed; a
							// failed request adds an empty string, which later fails to parse.
							arrayJsonLevel.add(this.httpRequestLevel(mapId));
						}
						/**
						 * parse directory: get a list of names of blocks, find
						 * the names in room later
						 */

						String jsonDirectoryString = null;
						JSONObject jsonDirectory = null;
						JSONArray jsonArrayEntList = null;

						jsonDirectoryString = this.httpRequestDirectory(did);
						if (jsonDirectoryString != null) {
							try {
								jsonDirectory = new JSONObject(
										jsonDirectoryString);
								jsonArrayEntList = jsonDirectory
										.getJSONArray("e");
								for (int i = 0; i < jsonArrayEntList.length(); i++) {
									JSONObject ent = jsonArrayEntList
											.getJSONObject(i);
									String blockName = ent.getString("txt");
									// The polygon id a name belongs to is the first number of the
									// second array in "gr". When two entries name the same id, the
									// later one wins.
									int idBradeto = ent.getJSONArray("gr")
											.getJSONArray(1).getInt(0);
									idName.put(idBradeto, blockName);
								}

							} catch (JSONException e) {
								// A bad directory entry stops the directory read but keeps the
								// names already collected; rooms parse without names from there
								// on.
								e.printStackTrace();
							}
						}

						/******************************************************/
						for (String jsonLevelMapString : arrayJsonLevel) {
							Log.d("Bradeto", "lvl:" + jsonLevelMapString);

							// Always true for results of httpRequestLevel; a failed level still
							// yields a venue, just with no perimeters or rooms.
							if (jsonLevelMapString != null) {
								// create a MapVenue
								final MapVenue mapVenue = new MapVenue();

								mapVenue.isBradeto = true;

								mapVenue.communityId = cid;

								ArrayList<BasicBlock> blocks = new ArrayList<BasicBlock>();

								JSONObject jsonLevelMap = null;
								JSONArray jsonPolygonList = null;

								// Set when the level body is not a JSON object, which skips
								// geometry entirely; the venue is still named and added below.
								boolean exception = false;

								try {
									jsonLevelMap = new JSONObject(
											jsonLevelMapString);
								} catch (JSONException e) {
									exception = true;
									e.printStackTrace();
								}

								// Acts as a single pass: the path through the polygons ends with
								// the break after the polygon loop, and a missing "g" array breaks
								// out earlier. The flag is only checked on entry, so a failed id
								// lookup below still lets the polygons be parsed.
								while (!exception && jsonLevelMap != null) {
									exception = false;
									try {
										mapVenue.setBuildingId(did);
										// The level's own id is looked up in mapIdFloorMap; an id
										// not listed for this building leaves floor 0.
										int bradetoMapId = jsonLevelMap
												.getInt("id");
										int telleniaFloorId = 0;
										if (mapIdFloorMap
												.containsKey(bradetoMapId)) {
											telleniaFloorId = mapIdFloorMap
													.get(bradetoMapId);
										}
										mapVenue.setFloor(telleniaFloorId);
										mapVenue.getIndex();
									} catch (JSONException e) {
										exception = true;
										e.printStackTrace();
									}

									try {
										jsonPolygonList = jsonLevelMap
												.getJSONArray("g");
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									// Without a "g" array the venue keeps its building and floor
									// ids but gets no geometry.
									if (jsonPolygonList == null) {
										break;
									}

									// bounds of the building perimeters, shared by all of them on this level
									int lonMax = 0;
									int lonMin = 0;
									int latMax = 0;
									int latMin = 0;

									{

										// iterate for polygons
										for (int iPolygon = 0; iPolygon < jsonPolygonList
												.length(); iPolygon++) {

											try {
												JSONObject jsonPolygon = jsonPolygonList
														.getJSONObject(iPolygon);
												// boundary of the building; entrances ("Background")
												// only when there is more than one building
												if (jsonPolygon.getString("t")
														.equals("Building")
														|| (jsonPolygon
																.getString("t")
																.equals("Background") && nD > 0)) {
													// All rings in "shp" are appended to this one list
													// in order, so a polygon with several rings becomes
													// a single perimeter with the rings joined end to
													// end.
													final ArrayList<GeoPoint> currentPerimeter = new ArrayList<GeoPoint>();
													final JSONArray jsonPointArrays = jsonPolygon
															.getJSONArray("shp");

													// iterate for each
													// perimeter
													for (int n = 0; n < jsonPointArrays
															.length(); n++) {

														// get point
														// array
														final JSONArray jsonPointArray = jsonPointArrays
																.getJSONArray(n);
														// skip Bradeto-broken
														// 2 point polygons
														if (jsonPointArray
																.length() < 3) {
															// Arrays shorter than three hold no whole point:
															// index 0 is never read as a coordinate.
															continue;
														}
														// 5-point polygons:
														// add a point 0, 0
														// (maybe useless)
														if (jsonPointArray
																.length() == 7) {
															// A seven-element array yields three points (indices
															// 1 to 6), and a (0, 0) point is added in front of
															// them. That extra point is not counted in the
															// bounds.
															final GeoPoint gp00 = new GeoPoint(
																	0, 0);
															currentPerimeter
																	.add(gp00);
														}
														float mapX;
														float mapY;

														// every
														// two floats constitute
														// a point
														for (int i = 1; 2 * i < jsonPointArray
																.length(); i++) {

															// Coordinates start at index 1: point i is (a[2i-1],
															// a[2i]). For a length of 5 the points are (a1, a2)
															// and (a3, a4); for an even length the last element
															// is never read.
															mapX = (float) jsonPointArray
																	.getDouble(2 * i - 1);
															mapY = (float) jsonPointArray
																	.getDouble(2 * i);

															final float[] lonlat = new float[2];
															mapXYtoLonLat(
																	lonlat,
																	new float[] {
																			mapX,
																			mapY });

															// GeoPoint takes micro-degrees. The cast truncates
															// toward zero, so 47.298 becomes about 47298000 and
															// 8.501 about 8501000, within the float precision of
															// the mapping.
															final int lat = (int) (lonlat[1] * 1e6);
															final int lon = (int) (lonlat[0] * 1e6);

															GeoPoint gp = new GeoPoint(
																	lat, lon);

															// add
															// each point
															// to current
															// perimeter
															currentPerimeter
																	.add(gp);
															// track the bounding
															// box for gp_NW and
															// gp_SE
															if (latMax == 0
																	|| lat > latMax) {
																// Zero doubles as "not yet set", so any coordinate
																// of exactly 0 is replaced by the next point's
																// value; the same holds for the other three bounds.
																latMax = lat;
															}
															if (latMin == 0
																	|| lat < latMin) {
																latMin = lat;
															}
															if (lonMax == 0
																	|| lon > lonMax) {
																lonMax = lon;
															}
															if (lonMin == 0
																	|| lon < lonMin) {
																lonMin = lon;
															}

														}

													}

													// The bounds are shared by every Building polygon on
													// this level and gpNW/gpSE are rewritten after each
													// one, so after the loop they span all of them. A
													// perimeter is added even when every ring was
													// skipped.
													mapVenue.perimeters
															.add(currentPerimeter);
													mapVenue.gpNW = new GeoPoint(
															latMax,
															lonMin);
													mapVenue.gpSE = new GeoPoint(
															latMin,
															lonMax);

													// building centroid
													float mapXbuilding = (float) jsonPolygon
															.getDouble("mx");
													float mapYbuilding = (float) jsonPolygon
															.getDouble("my");

													final float[] lonlatbuilding = new float[2];
													mapXYtoLonLat(
															lonlatbuilding,
															new float[] {
																	mapXbuilding,
																	mapYbuilding });

													final int latbuilding = (int) (lonlatbuilding[1] * 1e6);
													final int lonbuilding = (int) (lonlatbuilding[0] * 1e6);

													final int centerlat = latbuilding;
													final int centerlon = lonbuilding;

													final GeoPoint centroid = new GeoPoint(
															centerlat,
															centerlon);
													// Each Building polygon overwrites the venue
													// centroid, so with several of them the last one
													// read is kept. A missing "mx" or "my" throws after
													// the perimeter was already added.
													mapVenue.setCentroid(centroid);
												} else if (jsonPolygon
														.getString("t")
														.equals("Unit")
														|| nD > 0) {
													// rooms; every other polygon when
													// there is more than one building

													final BasicBlock block = new BasicBlock();
													// Only rooms listed in the directory get a name and
													// priority 2; unlisted rooms keep BasicBlock's
													// defaults.
													int idTemp = jsonPolygon
															.getInt("id");
													if (idName
															.containsKey(idTemp)) {
														block.priority = 2;
														block.name = idName
																.get(idTemp);
													}

													final ArrayList<GeoPoint> boundary = new ArrayList<GeoPoint>();

													final JSONArray jsonPointArrays = jsonPolygon
															.getJSONArray("shp");

													// bounds of this block only
													int blockLatMax = 0;
													int blockLatMin = 0;
													int blockLonMax = 0;
													int blockLonMin = 0;

													// iterate for each
													// perimeter
													for (int n = 0; n < jsonPointArrays
															.length(); n++) {

														// get point
														// array
														final JSONArray jsonPointArray = jsonPointArrays
																.getJSONArray(n);
														// skip Bradeto-broken
														// 2 point polygons
														if (jsonPointArray
																.length() < 3) {
															continue;
														}
														// 5-point polygons:
														// add a point 0, 0
														// (maybe useless)
														if (jsonPointArray
																.length() == 7) {
															final GeoPoint gp00 = new GeoPoint(
																	0, 0);
															boundary.add(gp00);
														}

														float mapX;
														float mapY;

														// every
														// two floats constitute
														// a point
														for (int i = 1; 2 * i < jsonPointArray
																.length(); i++) {

															mapX = (float) jsonPointArray
																	.getDouble(2 * i - 1);
															mapY = (float) jsonPointArray
																	.getDouble(2 * i);

															final float[] lonlat = new float[2];
															mapXYtoLonLat(
																	lonlat,
																	new float[] {
																			mapX,
																			mapY });

															final int lat = (int) (lonlat[1] * 1e6);
															final int lon = (int) (lonlat[0] * 1e6);

															GeoPoint gp = new GeoPoint(
																	lat, lon);

															// add
															// each point
															// to the boundary
															boundary.add(gp);
															// track the bounding
															// box for gp_NW and
															// gp_SE
															if (blockLatMax == 0
																	|| lat > blockLatMax) {
																blockLatMax = lat;
															}
															if (blockLatMin == 0
																	|| lat < blockLatMin) {
																blockLatMin = lat;
															}
															if (blockLonMax == 0
																	|| lon > blockLonMax) {
																blockLonMax = lon;
															}
															if (blockLonMin == 0
																	|| lon < blockLonMin) {
																blockLonMin = lon;
															}

														}

													}

													// Bounds are per block. A block whose rings were all
													// skipped keeps all four bounds at 0, so both
													// corners become (0, 0).
													block.boundary = boundary;
													block.gpNW = new GeoPoint(
															blockLatMax,
															blockLonMin);
													block.gpSE = new GeoPoint(
															blockLatMin,
															blockLonMax);

													float mapXbuilding = (float) jsonPolygon
															.getDouble("mx");
													float mapYbuilding = (float) jsonPolygon
															.getDouble("my");

													final float[] lonlatbuilding = new float[2];
													mapXYtoLonLat(
															lonlatbuilding,
															new float[] {
																	mapXbuilding,
																	mapYbuilding });

													final int latbuilding = (int) (lonlatbuilding[1] * 1e6);
													final int lonbuilding = (int) (lonlatbuilding[0] * 1e6);

													final int centerlat = latbuilding;
													final int centerlon = lonbuilding;

													final GeoPoint centroid = new GeoPoint(
															centerlat,
															centerlon);
													block.centroid = centroid;

													// The block is added only after its centroid is
													// read, so a polygon without "mx" or "my" is dropped
													// entirely.
													blocks.add(block);
												}
											} catch (JSONException e) {
												// Per-polygon catch: one malformed polygon is
												// skipped and the rest of the level is still parsed.
												e.printStackTrace();
											}

										}
										// Leaves the single-pass while loop once every polygon has
										// been tried.
										break;
									}

								}

								if (blocks != null) {
									// Rooms are set even when empty, so a level without units gets
									// an empty room list.
									mapVenue.setRooms(blocks);
								}
								mapVenue.setName(buildingName);
								// The floor list holds only the one requested level here, so every
								// venue from this method has a single floor.
								mapVenue.setFloorList(completeFloorList,
										indexList);
								buildings.add(mapVenue);

							}

						}
					}
				}

			} catch (JSONException e) {
				// A JSON error at building level stops the loop, so later buildings are not parsed
				// at all.
				e.printStackTrace();
			}

		}

		// Holds one venue per building visited, in the order of "d".
		return buildings;
	}

	/**
	 * Same parse as parseCommunitySimple, except that every level in "lvl" is requested, so each
	 * building yields one MapVenue per level. That makes one level request per floor plus one
	 * directory request per building, all blocking on the calling thread.
	 */
	public ArrayList<MapVenue> parseWholeCommunity() {
		final ArrayList<MapVenue> buildings = new ArrayList<MapVenue>();
		String jsonComMapString = null;
		JSONObject jsonComMap = null;
		JSONArray jsonBuildings = null;

		// request community on Internet

		jsonComMapString = this.httpRequestCommunity();

		Log.d("Bradeto", "com:" + jsonComMapString);

		if (jsonComMapString != null) {
			try {
				jsonComMap = new JSONObject(jsonComMapString);
				jsonBuildings = jsonComMap.getJSONArray("d");

				int cid = this.cid;
				HashMap<Integer, String> completeFloorList = null;
				ArrayList<Integer> indexList = null;
				HashMap<Integer, Integer> mapIdFloorMap = null;

				HashMap<Integer, String> idName = null;

				ArrayList<String> arrayJsonLevel = null;
				// the first entry is skipped when there is more than one
				int firstBuilding = jsonBuildings.length() > 1 ? 1 : 0;
				for (int nD = firstBuilding; nD < jsonBuildings.length(); nD++) {
					{
						completeFloorList = new HashMap<Integer, String>();
						indexList = new ArrayList<Integer>();

						mapIdFloorMap = new HashMap<Integer, Integer>();
						idName = new HashMap<Integer, String>();

						arrayJsonLevel = new ArrayList<String>();

						float[] floatJsonMapToLatLon = new float[9];

						final JSONArray mapToLatLonArray = jsonComMap
								.getJSONArray("d").getJSONObject(nD)
								.getJSONArray("t");

						floatJsonMapToLatLon[0] = (float) mapToLatLonArray
								.getDouble(0);
						floatJsonMapToLatLon[3] = (float) mapToLatLonArray
								.getDouble(1);
						floatJsonMapToLatLon[1] = (float) mapToLatLonArray
								.getDouble(2);
						floatJsonMapToLatLon[4] = (float) mapToLatLonArray
								.getDouble(3);
						floatJsonMapToLatLon[2] = 0;
						floatJsonMapToLatLon[5] = 0;
						floatJsonMapToLatLon[6] = 0;
						floatJsonMapToLatLon[7] = 0;
						floatJsonMapToLatLon[8] = 1;
						this.mapToLatLon = new Matrix();
						this.mapToLatLon.setValues(floatJsonMapToLatLon);
						lonForMapX0 = mapToLatLonArray.getDouble(4);
						latForMapY0 = mapToLatLonArray.getDouble(5);

						String buildingName = jsonComMap.getJSONArray("d")
								.getJSONObject(nD).getString("nm");

						int did = jsonComMap.getJSONArray("d")
								.getJSONObject(nD).getInt("id");
						JSONArray jsonArrayFloorList = jsonComMap
								.getJSONArray("d").getJSONObject(nD)
								.getJSONArray("lvl");
						// An empty "lvl" here just gives no levels and no venues for that
						// building, where the single-level method would throw.
						for (int i = 0; i < jsonArrayFloorList.length(); i++) {
							JSONObject floorIndexValue = jsonArrayFloorList
									.getJSONObject(i);
							int index = floorIndexValue.getInt("z");
							String floorName = floorIndexValue.getString("nm");
							int mapId = floorIndexValue.getInt("id");

							completeFloorList.put(index, floorName);
							indexList.add(index);
							mapIdFloorMap.put(mapId, index);
							// Levels are requested in "lvl" order, so the venues for one building
							// come out in that order too.
							arrayJsonLevel.add(this.httpRequestLevel(mapId));
						}
						/**
						 * parse directory: get a list of names of blocks, find
						 * the names in room later
						 */

						String jsonDirectoryString = null;
						JSONObject jsonDirectory = null;
						JSONArray jsonArrayEntList = null;

						jsonDirectoryString = this.httpRequestDirectory(did);
						if (jsonDirectoryString != null) {
							try {
								jsonDirectory = new JSONObject(
										jsonDirectoryString);
								jsonArrayEntList = jsonDirectory
										.getJSONArray("e");
								for (int i = 0; i < jsonArrayEntList.length(); i++) {
									JSONObject ent = jsonArrayEntList
											.getJSONObject(i);
									String blockName = ent.getString("txt");
									int idBradeto = ent.getJSONArray("gr")
											.getJSONArray(1).getInt(0);
									idName.put(idBradeto, blockName);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						/******************************************************/
						for (String jsonLevelMapString : arrayJsonLevel) {
							Log.d("Bradeto", "lvl:" + jsonLevelMapString);

							// Each level string is parsed on its own, but all levels of one
							// building share the same transform, directory names and floor maps.
							if (jsonLevelMapString != null) {
								// create a MapVenue
								final MapVenue mapVenue = new MapVenue();

								mapVenue.isBradeto = true;

								mapVenue.communityId = cid;

								ArrayList<BasicBlock> blocks = new ArrayList<BasicBlock>();

								JSONObject jsonLevelMap = null;
								JSONArray jsonPolygonList = null;

								boolean exception = false;

								try {
									jsonLevelMap = new JSONObject(
											jsonLevelMapString);
								} catch (JSONException e) {
									exception = true;
									e.printStackTrace();
								}

								while (!exception && jsonLevelMap != null) {
									exception = false;
									try {
										mapVenue.setBuildingId(did);
										// The level id maps back to its z value, so each venue of
										// a building gets its own floor number.
										int bradetoMapId = jsonLevelMap
												.getInt("id");
										int telleniaFloorId = 0;
										if (mapIdFloorMap
												.containsKey(bradetoMapId)) {
											telleniaFloorId = mapIdFloorMap
													.get(bradetoMapId);
										}
										mapVenue.setFloor(telleniaFloorId);
										mapVenue.getIndex();
									} catch (JSONException e) {
										exception = true;
										e.printStackTrace();
									}

									try {
										jsonPolygonList = jsonLevelMap
												.getJSONArray("g");
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									if (jsonPolygonList == null) {
										break;
									}

									// bounds of the building perimeters, shared by all of them on this level
									int lonMax = 0;
									int lonMin = 0;
									int latMax = 0;
									int latMin = 0;

									{

										// iterate for polygons
										for (int iPolygon = 0; iPolygon < jsonPolygonList
												.length(); iPolygon++) {

											try {
												JSONObject jsonPolygon = jsonPolygonList
														.getJSONObject(iPolygon);
												// boundary of the building; entrances ("Background")
												// only when there is more than one building
												if (jsonPolygon.getString("t")
														.equals("Building")
														|| (jsonPolygon
																.getString("t")
																.equals("Background") && nD > 0)) {
													final ArrayList<GeoPoint> currentPerimeter = new ArrayList<GeoPoint>();
													final JSONArray jsonPointArrays = jsonPolygon
															.getJSONArray("shp");

													// iterate for each
													// perimeter
													for (int n = 0; n < jsonPointArrays
															.length(); n++) {

														// get point
														// array
														final JSONArray jsonPointArray = jsonPointArrays
																.getJSONArray(n);
														// skip Bradeto-broken
														// 2 point polygons
														if (jsonPointArray
																.length() < 3) {
															continue;
														}
														// 5-point polygons:
														// add a point 0, 0
														// (maybe useless)
														if (jsonPointArray
																.length() == 7) {
															final GeoPoint gp00 = new GeoPoint(
																	0, 0);
															currentPerimeter
																	.add(gp00);
														}
														float mapX;
														float mapY;

														// every
														// two floats constitute
														// a point
														for (int i = 1; 2 * i < jsonPointArray
																.length(); i++) {

															mapX = (float) jsonPointArray
																	.getDouble(2 * i - 1);
															mapY = (float) jsonPointArray
																	.getDouble(2 * i);

															final float[] lonlat = new float[2];
															mapXYtoLonLat(
																	lonlat,
																	new float[] {
																			mapX,
																			mapY });

															final int lat = (int) (lonlat[1] * 1e6);
															final int lon = (int) (lonlat[0] * 1e6);

															GeoPoint gp = new GeoPoint(
																	lat, lon);

															// add
															// each point
															// to current
															// perimeter
															currentPerimeter
																	.add(gp);
															// track the bounding
															// box for gp_NW and
															// gp_SE
															if (latMax == 0
																	|| lat > latMax) {
																latMax = lat;
															}
															if (latMin == 0
																	|| lat < latMin) {
																latMin = lat;
															}
															if (lonMax == 0
																	|| lon > lonMax) {
																lonMax = lon;
															}
															if (lonMin == 0
																	|| lon < lonMin) {
																lonMin = lon;
															}

														}

													}

													mapVenue.perimeters
															.add(currentPerimeter);
													mapVenue.gpNW = new GeoPoint(
															latMax,
															lonMin);
													mapVenue.gpSE = new GeoPoint(
															latMin,
															lonMax);

													// building centroid
													float mapXbuilding = (float) jsonPolygon
															.getDouble("mx");
													float mapYbuilding = (float) jsonPolygon
															.getDouble("my");

													final float[] lonlatbuilding = new float[2];
													mapXYtoLonLat(
															lonlatbuilding,
															new float[] {
																	mapXbuilding,
																	mapYbuilding });

													final int latbuilding = (int) (lonlatbuilding[1] * 1e6);
													final int lonbuilding = (int) (lonlatbuilding[0] * 1e6);

													final int centerlat = latbuilding;
													final int centerlon = lonbuilding;

													final GeoPoint centroid = new GeoPoint(
															centerlat,
															centerlon);
													mapVenue.setCentroid(centroid);
												} else if (jsonPolygon
														.getString("t")
														.equals("Unit")
														|| nD > 0) {
													// rooms; every other polygon when
													// there is more than one building

													final BasicBlock block = new BasicBlock();
													int idTemp = jsonPolygon
															.getInt("id");
													if (idName
															.containsKey(idTemp)) {
														block.priority = 2;
														block.name = idName
																.get(idTemp);
													}

													final ArrayList<GeoPoint> boundary = new ArrayList<GeoPoint>();

													final JSONArray jsonPointArrays = jsonPolygon
															.getJSONArray("shp");

													// bounds of this block only
													int blockLatMax = 0;
													int blockLatMin = 0;
													int blockLonMax = 0;
													int blockLonMin = 0;

													// iterate for each
													// perimeter
													for (int n = 0; n < jsonPointArrays
															.length(); n++) {

														// get point
														// array
														final JSONArray jsonPointArray = jsonPointArrays
																.getJSONArray(n);
														// skip Bradeto-broken
														// 2 point polygons
														if (jsonPointArray
																.length() < 3) {
															continue;
														}
														// 5-point polygons:
														// add a point 0, 0
														// (maybe useless)
														if (jsonPointArray
																.length() == 7) {
															final GeoPoint gp00 = new GeoPoint(
																	0, 0);
															boundary.add(gp00);
														}

														float mapX;
														float mapY;

														// every
														// two floats constitute
														// a point
														for (int i = 1; 2 * i < jsonPointArray
																.length(); i++) {

															mapX = (float) jsonPointArray
																	.getDouble(2 * i - 1);
															mapY = (float) jsonPointArray
																	.getDouble(2 * i);

															final float[] lonlat = new float[2];
															mapXYtoLonLat(
																	lonlat,
																	new float[] {
																			mapX,
																			mapY });

															final int lat = (int) (lonlat[1] * 1e6);
															final int lon = (int) (lonlat[0] * 1e6);

															GeoPoint gp = new GeoPoint(
																	lat, lon);

															// add
															// each point
															// to the boundary
															boundary.add(gp);
															// track the bounding
															// box for gp_NW and
															// gp_SE
															if (blockLatMax == 0
																	|| lat > blockLatMax) {
																blockLatMax = lat;
															}
															if (blockLatMin == 0
																	|| lat < blockLatMin) {
																blockLatMin = lat;
															}
															if (blockLonMax == 0
																	|| lon > blockLonMax) {
																blockLonMax = lon;
															}
															if (blockLonMin == 0
																	|| lon < blockLonMin) {
																blockLonMin = lon;
															}

														}

													}

													block.boundary = boundary;
													block.gpNW = new GeoPoint(
															blockLatMax,
															blockLonMin);
													block.gpSE = new GeoPoint(
															blockLatMin,
															blockLonMax);

													float mapXbuilding = (float) jsonPolygon
															.getDouble("mx");
													float mapYbuilding = (float) jsonPolygon
															.getDouble("my");

													final float[] lonlatbuilding = new float[2];
													mapXYtoLonLat(
															lonlatbuilding,
															new float[] {
																	mapXbuilding,
																	mapYbuilding });

													final int latbuilding = (int) (lonlatbuilding[1] * 1e6);
													final int lonbuilding = (int) (lonlatbuilding[0] * 1e6);

													final int centerlat = latbuilding;
													final int centerlon = lonbuilding;

													final GeoPoint centroid = new GeoPoint(
															centerlat,
															centerlon);
													block.centroid = centroid;

													blocks.add(block);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}

										}
										break;
									}

								}

								if (blocks != null) {
									mapVenue.setRooms(blocks);
								}
								mapVenue.setName(buildingName);
								// Every venue of one building gets the same map and list
								// instances, so a change made through one venue's floor list shows
								// in the others.
								mapVenue.setFloorList(completeFloorList,
										indexList);
								buildings.add(mapVenue);

							}

						}
					}
				}

			} catch (JSONException e) {
				// A JSON error at building level stops here too, returning the venues of the
				// levels and buildings finished so far.
				e.printStackTrace();
			}

		}

		// Venues are grouped by building in "d" order, and within a building by "lvl" order.
		return buildings;
	}

}
