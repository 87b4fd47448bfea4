/*
 * Converts Bradeto JSON and CSV text into map objects. parseWholeCommunity reads the community
 * JSON, if given, to set the static map-to-lon/lat transform and build a floor table. It then
 * turns each level JSON string into a MapVenue whose outline, bounds, centroid and room polygons
 * are GeoPoints in microdegrees, produced through mapXYtoLonLat. Level polygons can only be
 * converted after some call has set mapToLatLon. A later call that fails early on the community
 * JSON keeps the earlier transform. parseCsvFileToPins and inputStreamToString use no shared
 * state.
 */
package com.tellenia.android.sdk.bradeto.json;

import android.graphics.Matrix;

import com.google.android.maps.GeoPoint;
import com.tellenia.android.sdk.map.json.BasicBlock;
import com.tellenia.android.sdk.map.json.MapVenue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns Bradeto venue JSON and pin CSV into map objects. The map-to-lon/lat transform is static
 * and shared by all callers. Each parseWholeCommunity call with a community string replaces it.
 */
public class BradetoDataParser {
    /**
     * Holds only the linear part of the transform (scale, rotation, shear); the translation is
     * kept in the two double fields below and added after mapping.
     */
    private static Matrix mapToLatLon;
    private static double lonForMapX0;
    private static double latForMapY0;

    /**
     * Gives lon = t0*x + t2*y + t4 and lat = t1*x + t3*y + t5 from the six community values t,
     * written into lonlat as [lon, lat]; mapXY is read as [x, y] and not changed.
     */
    private static void mapXYtoLonLat(double lonlat[], float mapXY[]) {
        // Convert a Bradeto map coordinate to a longitude & latitude pair
        float linear[] = new float[2];
        mapToLatLon.mapPoints(linear, mapXY);
        lonlat[0] = linear[0] + lonForMapX0;
        lonlat[1] = linear[1] + latForMapY0;
    }

    public static String inputStreamToString(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads to end of stream and decodes it as UTF-8. The stream is not closed here.
        for (int n; (n = in.read(b)) != -1;) {
            out.write(b, 0, n);
        }
        // Decoding once over the whole buffer means a multi-byte UTF-8 character split across two
        // 4096-byte reads still decodes correctly.
        return out.toString("UTF-8");
    }

    /**
     * Returns one pin per usable line, in file order, or an empty list for null input. Column 0 is
     * the id, 1 the name, 6 the latitude and 7 the longitude; other columns are ignored. Example:
     * "7,Cafe,a,b,c,d,45.5,-73.6" gives id "7", name "Cafe", lat 45.5, lng -73.6.
     */
    public static ArrayList<BradetoPin> parseCsvFileToPins(String csvFileStr) {
        ArrayList<BradetoPin> pins = new ArrayList<BradetoPin>();
        if (csvFileStr == null) {
            return pins;
        }

        // Trimming first drops blank lines at both ends, so the split does not start or end with
        // empty entries.
        csvFileStr = csvFileStr.trim();

        String[] pinStrings = csvFileStr.split("\\r?\\n", -1);

        for (int i = 0; i < pinStrings.length; i++) {
            String[] fieldStrings = pinStrings[i].trim().split(",", -1);
            if (fieldStrings.length < 8) {
                // ignore this line because we don't have enough fields
                continue;
            }
            // A line whose column 6 or 7 is not a number, such as a header row, is skipped with a
            // printed stack trace, and parsing goes on with the next line.
            try {
                double lat = Double.parseDouble(fieldStrings[6].trim());
                double lng = Double.parseDouble(fieldStrings[7].trim());
                String id = fieldStrings[0].trim();
                String name = fieldStrings[1].trim();
                BradetoPin mp = new BradetoPin();
                mp.lat = lat;
                mp.lng = lng;
                mp.id = id;
                mp.name = name;
                pins.add(mp);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
        return pins;
    }

    /**
     * jsonLevelMapStrings must not be null. Null entries are skipped, and every other entry yields
     * one MapVenue in list order, even if it is not valid JSON. With a null jsonComMapString the
     * name stays "venue", the floor table stays empty and any earlier transform is used.
     */
    public static ArrayList<MapVenue> parseWholeCommunity(
            ArrayList<String> jsonLevelMapStrings, String jsonComMapString) {
        ArrayList<MapVenue> community = new ArrayList<MapVenue>();
        String communityName = "venue";

        // hashFloors maps floor number z to its name, arrayFloors lists the z values in file
        // order, and the last map turns a level id into its z; the same two floor collections go
        // to every venue.
        HashMap<Integer, String> hashFloors = new HashMap<Integer, String>();
        ArrayList<Integer> arrayFloors = new ArrayList<Integer>();
        HashMap<Integer, Integer> hashBradetoIdToFloorId = new HashMap<Integer, Integer>();

        if (jsonComMapString != null) {
            JSONObject j;
            try {
                j = new JSONObject(jsonComMapString);
                // Expects {"nm": name, "d": [{"t": [six numbers], "lvl": [...]}]} and reads only
                // the first element of "d". A missing key ends this block, and a failure before
                // the matrix is created keeps the old transform.
                JSONArray t = j.getJSONArray("d").getJSONObject(0)
                        .getJSONArray("t");
                // The matrix is filled row by row as [t0, t2, 0; t1, t3, 0; 0, 0, 1]. Example: t =
                // [0.001, 0, 0, -0.001, 10, 50] maps (100, 200) to lon 0.1 + 10 = 10.1 and lat
                // -0.2 + 50 = 49.8.
                float fvalues[] = new float[9];
                fvalues[0] = (float) t.getDouble(0);
                fvalues[3] = (float) t.getDouble(1);
                fvalues[1] = (float) t.getDouble(2);
                fvalues[4] = (float) t.getDouble(3);
                fvalues[2] = 0;
                fvalues[5] = 0;
                fvalues[6] = 0;
                fvalues[7] = 0;
                fvalues[8] = 1;

                mapToLatLon = new Matrix();
                mapToLatLon.setValues(fvalues);

                lonForMapX0 = t.getDouble(4);
                latForMapY0 = t.getDouble(5);
                // Read after the transform is set, so a missing "nm" keeps the new transform but
                // leaves the name "venue" and no floors.
                communityName = j.getString("nm");
                JSONArray jsonFloorList = j.getJSONArray("d").getJSONObject(0)
                        .getJSONArray("lvl");
                // A repeated z overwrites its name but appears twice in arrayFloors; a repeated
                // level id keeps the last z.
                for (int i = 0; i < jsonFloorList.length(); ++i) {
                    JSONObject floorInfo = jsonFloorList.getJSONObject(i);
                    // z is the floor number used everywhere. The Bradeto level id is mapped to z
                    // so each level map can find its floor.
                    int z = floorInfo.getInt("z");
                    String floorName = floorInfo.getString("nm");
                    int bradetoId = floorInfo.getInt("id");
                    hashFloors.put(z, floorName);
                    arrayFloors.add(z);
                    hashBradetoIdToFloorId.put(bradetoId, z);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (Iterator<String> iteratorLevelMap = jsonLevelMapStrings.iterator(); iteratorLevelMap
                .hasNext();) {
            String jsonLevelMapString = iteratorLevelMap.next();
            if (jsonLevelMapString != null) {
                MapVenue village = new MapVenue();
                ArrayList<BasicBlock> rooms = new ArrayList<BasicBlock>();
                // If the level string is not valid JSON, j stays null and the venue is still added
                // with no rooms, holding only the community name and floor list.
                JSONObject j = null;
                try {
                    j = new JSONObject(jsonLevelMapString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (j != null) {
                    try {
                        // A missing "cid" also skips the floor, since both are set in one try
                        // block; the shapes below are still parsed. A level id absent from the
                        // community list puts the venue on floor 0.
                        int cid = j.getInt("cid");
                        village.setBuildingId(cid);

                        int mid = j.getInt("id");
                        int zIndex = 0;

                        if (hashBradetoIdToFloorId.containsKey(mid)) {
                            zIndex = hashBradetoIdToFloorId.get(mid);
                        }

                        village.setFloor(zIndex);
                        village.getIndex();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONArray jsonPolygonList = null;
                    try {
                        jsonPolygonList = j.getJSONArray("g");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jsonPolygonList != null) {
                        for (int i = 0; i < jsonPolygonList.length(); i++) {
                            try {
                                JSONObject jsonPolygon = jsonPolygonList
                                        .getJSONObject(i);
                                // Building and Background shapes set the venue's outline, bounds
                                // and centroid, each such shape setting them again in order. Unit
                                // and Room shapes each become a BasicBlock; other types are
                                // ignored.
                                if (jsonPolygon.getString("t").equals("Building")
                                        || jsonPolygon.getString("t").equals(
                                                "Background")) {
                                    float[] mapXY = new float[2];
                                    double[] lonLat = new double[2];
                                    int lat;
                                    int lng;
                                    ArrayList<GeoPoint> polygon = new ArrayList<GeoPoint>();
                                    // Zero marks a bound as not yet set, so the first point fills
                                    // all four; with no points the corners stay at (0,0).
                                    int latMax = 0;
                                    int latMin = 0;
                                    int lngMax = 0;
                                    int lngMin = 0;
                                    JSONArray jsonArrayShp = jsonPolygon
                                            .getJSONArray("shp");
                                    // Coordinate pairs in a "shp" entry start at index 1 and are
                                    // read while 2k is below the length. So a length-4 entry gives
                                    // only (1,2), and a length-7 entry gives (1,2), (3,4) and
                                    // (5,6). Entries under three values are skipped. A seven-value
                                    // entry first adds a (0,0) point, which the bounds ignore.
                                    for (int j2 = 0; j2 < jsonArrayShp.length(); j2++) {
                                        JSONArray jsonPoint = jsonArrayShp
                                                .getJSONArray(j2);
                                        if (jsonPoint.length() < 3)
                                            continue;
                                        if (jsonPoint.length() == 7)
                                            polygon.add(new GeoPoint(0, 0));
                                        for (int k = 1; k * 2 < jsonPoint
                                                .length(); k++) {
                                            float x = (float) jsonPoint
                                                    .getDouble(k * 2 - 1);
                                            float y = (float) jsonPoint
                                                    .getDouble(k * 2);
                                            mapXY[0] = x;
                                            mapXY[1] = y;
                                            mapXYtoLonLat(lonLat, mapXY);
                                            // GeoPoint takes microdegrees and the cast truncates
                                            // toward zero, so 10.1234567 becomes 10123456.
                                            lat = (int) (lonLat[1] * 1e6);
                                            lng = (int) (lonLat[0] * 1e6);
                                            polygon.add(new GeoPoint(lat, lng));
                                            if (latMax == 0 || lat > latMax) {
                                                latMax = lat;
                                            }
                                            if (latMin == 0 || lat < latMin) {
                                                latMin = lat;
                                            }
                                            if (lngMax == 0 || lng > lngMax) {
                                                lngMax = lng;
                                            }
                                            if (lngMin == 0 || lng < lngMin) {
                                                lngMin = lng;
                                            }
                                        }
                                    }
                                    // The north-west corner is (max lat, min lng) and the
                                    // south-east corner is (min lat, max lng).
                                    village.setPerimeter(polygon);
                                    village.gpNW = new GeoPoint(latMax, lngMin);
                                    village.gpSE = new GeoPoint(latMin, lngMax);

                                    // If "mx" or "my" is missing, the outline and bounds above are
                                    // already set but the centroid is not.
                                    float x = (float) jsonPolygon.getDouble("mx");
                                    float y = (float) jsonPolygon.getDouble("my");
                                    mapXY[0] = x;
                                    mapXY[1] = y;
                                    mapXYtoLonLat(lonLat, mapXY);
                                    lat = (int) (lonLat[1] * 1e6);
                                    lng = (int) (lonLat[0] * 1e6);
                                    GeoPoint centroid = new GeoPoint(lat, lng);
                                    village.setCentroid(centroid);

                                } else if (jsonPolygon.getString("t")
                                        .equals("Unit")
                                        || jsonPolygon.getString("t").equals("Room")) {
                                    // Rooms read points the same way but track no bounds. A room
                                    // is added only after its shape and centroid both parse, so a
                                    // room with a missing key is dropped whole.
                                    BasicBlock room = new BasicBlock();
                                    float[] mapXY = new float[2];
                                    double[] lonLat = new double[2];
                                    int lat;
                                    int lng;
                                    ArrayList<GeoPoint> polygon = new ArrayList<GeoPoint>();
                                    JSONArray jsonArrayShp = jsonPolygon
                                            .getJSONArray("shp");
                                    for (int j2 = 0; j2 < jsonArrayShp.length(); j2++) {
                                        JSONArray jsonPoint = jsonArrayShp
                                                .getJSONArray(j2);
                                        if (jsonPoint.length() < 3)
                                            continue;
                                        if (jsonPoint.length() == 7)
                                            polygon.add(new GeoPoint(0, 0));
                                        for (int k = 1; k * 2 < jsonPoint
                                                .length(); k++) {
                                            float x = (float) jsonPoint
                                                    .getDouble(k * 2 - 1);
                                            float y = (float) jsonPoint
                                                    .getDouble(k * 2);
                                            mapXY[0] = x;
                                            mapXY[1] = y;
                                            mapXYtoLonLat(lonLat, mapXY);
                                            lat = (int) (lonLat[1] * 1e6);
                                            lng = (int) (lonLat[0] * 1e6);
                                            polygon.add(new GeoPoint(lat, lng));
                                        }
                                    }
                                    room.boundary = polygon;

                                    float x = (float) jsonPolygon.getDouble("mx");
                                    float y = (float) jsonPolygon.getDouble("my");
                                    mapXY[0] = x;
                                    mapXY[1] = y;
                                    mapXYtoLonLat(lonLat, mapXY);
                                    lat = (int) (lonLat[1] * 1e6);
                                    lng = (int) (lonLat[0] * 1e6);
                                    GeoPoint centroid = new GeoPoint(lat, lng);
                                    room.centroid = centroid;
                                    rooms.add(room);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (rooms != null) {
                    village.setRooms(rooms);
                }
                village.setName(communityName);
                village.setFloorList(hashFloors, arrayFloors);

                community.add(village);
            }
        }
        return community;
    }
}
