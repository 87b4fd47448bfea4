/*
 * Wraps one SQLite database of three tables behind a static helper shared by all DB objects. The
 * constructor attaches the caller's context to Auth and rebuilds the helper only when Auth's
 * context has changed. Every read and write locks on the DB class, so calls from different threads
 * run one at a time. Auth fills the profile, networks and places after sign-in and clears the
 * profile on sign-out. AutoCheckin replaces and reads the places.
 */
package com.lanvevel.tellenia.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The app's SQLite store: the signed-in user's profile, the networks enabled for the user (each
 * with check-in sharing on or off) and the places to check in at automatically. Every screen makes
 * one on resume; they share one open database, and calls may come from any thread.
 */
public class DB {

	/**
	 * Shared by every DB instance and built for the context held in helperContext.
	 */
	private static Helper helper;
	private static Context helperContext;

	public DB(Context context) {
		Auth.attach(context);
		synchronized (DB.class) {
			// Compared by identity: a new helper is made on first use, or when Auth holds a
			// different context object.
			if (helper == null || helperContext != Auth.context) {
				helperContext = Auth.context;
				helper = new Helper(helperContext);
			}
		}
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// Database file name and schema version 1. The tables are created by onCreate on the
			// first open.
			super(context, "tellenia.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE profile (profile_photo_url TEXT, firstname TEXT, lastname TEXT)");
			db.execSQL("CREATE TABLE networks (ref TEXT PRIMARY KEY, checkin INTEGER NOT NULL)");
			// The column order here fixes the indexes getAutocheckins reads, from 0 for placeid to
			// 5 for radius.
			db.execSQL("CREATE TABLE autocheckins (placeid TEXT PRIMARY KEY, name TEXT, latitude REAL NOT NULL, longitude REAL NOT NULL, idnetwork TEXT, radius REAL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private SQLiteDatabase db() {
		// Called for each operation. The helper hands back its already open database after the
		// first call.
		return helper.getWritableDatabase();
	}

	public void storeProfile(String profile_photo_url, String firstname, String lastname) {
		synchronized (DB.class) {
			ContentValues values = new ContentValues();
			values.put("profile_photo_url", profile_photo_url);
			values.put("firstname", firstname);
			values.put("lastname", lastname);
			// Deleting before inserting keeps at most one profile row.
			db().delete("profile", null, null);
			db().insert("profile", null, values);
		}
	}

	/** The stored profile without its empty fields, or null when none is stored. */
	public JsonObject getProfile() {
		synchronized (DB.class) {
			Cursor cursor = db().query("profile", null, null, null, null, null, null);
			try {
				// An empty table gives null, not an empty object.
				if (!cursor.moveToFirst()) {
					return null;
				}
				JsonObject profile = new JsonObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String value = cursor.getString(i);
					// A row with only firstname filled and the other columns "" yields an object
					// with just the firstname property.
					if (value != null && !value.equals("")) {
						profile.addProperty(cursor.getColumnName(i), value);
					}
				}
				return profile;
			} finally {
				cursor.close();
			}
		}
	}

	public void deleteProfile() {
		synchronized (DB.class) {
			db().delete("profile", null, null);
		}
	}

	/** Enables the network with check-in sharing on. */
	public void storeNetwork(String ref) {
		synchronized (DB.class) {
			ContentValues values = new ContentValues();
			values.put("ref", ref);
			values.put("checkin", 1);
			// ref is the primary key, so storing a network again replaces its row and turns
			// sharing back on.
			db().insertWithOnConflict("networks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public boolean networkEnabled(String ref) {
		// Any row for ref counts, whatever its checkin value.
		return count("SELECT COUNT(*) FROM networks WHERE ref = ?", ref) > 0;
	}

	public boolean networkCheckinEnabled(String ref) {
		return count("SELECT COUNT(*) FROM networks WHERE ref = ? AND checkin = 1", ref) > 0;
	}

	/** Stops sharing check-ins with the network; the network stays enabled. */
	public void networkCheckinDisable(String ref) {
		synchronized (DB.class) {
			ContentValues values = new ContentValues();
			values.put("checkin", 0);
			// A network with no row stays without one, because the update then changes nothing.
			db().update("networks", values, "ref = ?", new String[] { ref });
		}
	}

	public void deleteNetwork(String ref) {
		synchronized (DB.class) {
			db().delete("networks", "ref = ?", new String[] { ref });
		}
	}

	/**
	 * Replaces the auto check-in places with the given array's. Entries without a place id or
	 * coordinates are left out; anything but an array changes nothing.
	 */
	public void storeAutocheckins(JsonElement autocheckins) {
		// A null or non-array value returns here, before the old places are deleted.
		if (autocheckins == null || !autocheckins.isJsonArray()) {
			return;
		}
		synchronized (DB.class) {
			SQLiteDatabase db = db();
			// If an exception skips setTransactionSuccessful, endTransaction rolls the delete back
			// and the old places remain.
			db.beginTransaction();
			try {
				db.delete("autocheckins", null, null);
				for (JsonElement element : autocheckins.getAsJsonArray()) {
					if (!element.isJsonObject()) {
						continue;
					}
					JsonObject place = element.getAsJsonObject();
					// primitive rejects missing and JSON null values, so such entries are skipped
					// rather than stored.
					if (!primitive(place, "placeid") || !primitive(place, "latitude") || !primitive(place, "longitude")) {
						continue;
					}
					ContentValues values = new ContentValues();
					values.put("placeid", place.get("placeid").getAsString());
					values.put("name", primitive(place, "name") ? place.get("name").getAsString() : null);
					values.put("latitude", place.get("latitude").getAsDouble());
					values.put("longitude", place.get("longitude").getAsDouble());
					values.put("idnetwork", primitive(place, "idnetwork") ? place.get("idnetwork").getAsString() : null);
					// Without a usable radius the column stays NULL, and getAutocheckins then
					// leaves the field out.
					if (primitive(place, "radius")) {
						values.put("radius", place.get("radius").getAsDouble());
					}
					// Entries that share a placeid replace each other, so the last one in the
					// array wins.
					db.insertWithOnConflict("autocheckins", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/** The auto check-in places, each with the fields stored (radius only when known). */
	public JsonArray getAutocheckins() {
		synchronized (DB.class) {
			JsonArray places = new JsonArray();
			Cursor cursor = db().query("autocheckins", null, null, null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					JsonObject place = new JsonObject();
					// The indexes follow the CREATE TABLE column order, since the query selects
					// every column.
					place.addProperty("placeid", cursor.getString(0));
					// A NULL name or idnetwork becomes a JSON null property rather than a missing
					// one.
					place.addProperty("name", cursor.getString(1));
					place.addProperty("latitude", cursor.getDouble(2));
					place.addProperty("longitude", cursor.getDouble(3));
					place.addProperty("idnetwork", cursor.getString(4));
					if (!cursor.isNull(5)) {
						place.addProperty("radius", cursor.getDouble(5));
					}
					places.add(place);
				}
			} finally {
				cursor.close();
			}
			return places;
		}
	}

	private int count(String sql, String value) {
		synchronized (DB.class) {
			Cursor cursor = db().rawQuery(sql, new String[] { value });
			try {
				// A query that returns no row counts as 0.
				return cursor.moveToFirst() ? cursor.getInt(0) : 0;
			} finally {
				cursor.close();
			}
		}
	}

	private static boolean primitive(JsonObject object, String name) {
		// Strings, numbers and booleans pass. Missing values, JSON null, arrays and objects all
		// fail.
		return object.get(name) != null && object.get(name).isJsonPrimitive();
	}
}
