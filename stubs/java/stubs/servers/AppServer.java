package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app API server (ServerRequest.base_url(), setting snapp.api.url), which can't
 * be had. Seeded from stubs/app.json: users with profiles, app friends and friends on each network,
 * places in Foursquare's and Facebook's shapes, indoor venues ("micelloid" = community id) and
 * check-ins. It keeps what it is sent in memory: sessions, check-ins with photos, tracking points,
 * linked networks, invites and profile changes. Every path but sign-in and
 * the networks' sign-in handshake needs a valid "token" parameter (401 otherwise). Errors are
 * {"error": text} with a 4xx status.
 *
 * Paths: auth/login.json, auth/signup.json, auth/network.json, auth/logout.json,
 * network/authorize.json, checkin.json (GET box and since, PUT), network_checkins.json,
 * checkin/{id}/info.json, checkin/{id}/photo.json, user/profile.json (GET, POST),
 * user/{id}/photo.jpg (no token), user/network.json (PUT), user/invite_network_friends.json,
 * user/invite_network_friend.json, user/autocheckins.json, places.json, place/info.json,
 * place/checkins.json.
 */
public class AppServer extends StubServer {

	static final double NEARBY_PLACES_METRES = 2000;
	static final double NEARBY_VENUE_METRES = 300;

	private final JsonObject seed;
	private final List<JsonObject> users = new ArrayList<JsonObject>();
	private final List<JsonObject> checkins = new ArrayList<JsonObject>();
	private final Map<String, JsonObject> sessions = new HashMap<String, JsonObject>();
	private final Map<Integer, byte[]> photos = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> profilePhotos = new HashMap<Integer, byte[]>();
	private final JsonArray invites = new JsonArray();
	private int nextCheckin = 1;
	private int nextUser = 1;

	public AppServer() throws IOException {
		seed = JsonParser.parseString(resource("/stubs/app.json")).getAsJsonObject();
		long now = now();
		for (JsonElement user : seed.getAsJsonArray("users")) {
			users.add(user.getAsJsonObject().deepCopy());
			nextUser = Math.max(nextUser, user.getAsJsonObject().get("id").getAsInt() + 1);
		}
		for (JsonElement element : seed.getAsJsonArray("checkins")) {
			JsonObject checkin = element.getAsJsonObject().deepCopy();
			checkin.addProperty("created", now - checkin.remove("age").getAsLong());
			add(checkin);
		}
	}

	public static void main(String[] args) throws IOException {
		AppServer server = new AppServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.url());
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		String method = exchange.getRequestMethod();
		Map<String, String> p = params(exchange);
		Matcher userPhoto = Pattern.compile("user/(\\d+)/photo\\.jpg").matcher(path);
		if (userPhoto.matches()) {
			sendPhoto(exchange, profilePhotos.get(Integer.parseInt(userPhoto.group(1))));
			return;
		}
		if (path.startsWith("auth/") && !path.equals("auth/logout.json")) {
			signIn(exchange, path, p);
			return;
		}
		JsonObject user = sessions.get(p.get("token"));
		if (path.equals("network/authorize.json")) {
			String ref = p.getOrDefault("ref", "");
			JsonElement login = seed.getAsJsonObject("network_logins").get(ref);
			JsonElement own = user == null ? null : user.getAsJsonObject("networks").get(ref);
			if (login == null) {
				error(exchange, 400, "No sign-in for this network");
				return;
			}
			if (user != null && own == null) {
				own = account(ref + "-" + user.get("id").getAsInt(), name(user));
				user.getAsJsonObject("networks").add(ref, own);
			}
			JsonObject reply = new JsonObject();
			reply.addProperty("access_token", ref + ":" + (own != null ? own.getAsJsonObject().get("id").getAsString() : login.getAsString()));
			sendJson(exchange, 200, reply.toString());
			return;
		}
		if (user == null) {
			error(exchange, 401, "Please sign in");
			return;
		}
		Matcher checkinPath = Pattern.compile("checkin/(\\d+)/(info|photo)\\.json").matcher(path);
		if (checkinPath.matches()) {
			JsonObject checkin = find(Integer.parseInt(checkinPath.group(1)));
			if (checkin == null || !visible(user, checkin)) {
				error(exchange, 404, "No such check-in");
			} else if (checkinPath.group(2).equals("info")) {
				sendJson(exchange, 200, reply(checkin).toString());
			} else {
				sendPhoto(exchange, photos.get(checkin.get("id").getAsInt()));
			}
			return;
		}
		switch (path) {
		case "auth/logout.json":
			sessions.remove(p.get("token"));
			sendJson(exchange, 200, "true");
			break;
		case "checkin.json":
			if (method.equals("PUT")) {
				putCheckin(exchange, user, p);
			} else {
				getCheckins(exchange, user, p);
			}
			break;
		case "network_checkins.json": {
			String ref = p.getOrDefault("ref", "");
			if (!linked(user, ref)) {
				error(exchange, 400, "Network not enabled");
				break;
			}
			JsonArray reply = new JsonArray();
			for (JsonObject checkin : checkins) {
				if (ref.equals(string(checkin, "network")) && visible(user, checkin)) {
					reply.add(reply(checkin));
				}
			}
			sendJson(exchange, 200, reply.toString());
			break;
		}
		case "user/profile.json":
			if (method.equals("POST")) {
				JsonObject profile = user.getAsJsonObject("profile");
				for (String field : new String[] { "firstname", "lastname" }) {
					if (p.get(field) != null) {
						profile.addProperty(field, p.get(field));
					}
				}
				if (p.get("photo") != null) {
					profilePhotos.put(user.get("id").getAsInt(), Base64.getMimeDecoder().decode(p.get("photo")));
					profile.addProperty("profile_photo_url", url() + "/user/" + user.get("id").getAsInt() + "/photo.jpg");
				}
				sendJson(exchange, 200, profile(user).toString());
			} else {
				userProfile(exchange, user, p.get("user_id"));
			}
			break;
		case "user/network.json":
			linkNetwork(exchange, user, p.getOrDefault("ref", ""), p.get("access_token"));
			break;
		case "user/invite_network_friends.json": {
			JsonElement friends = user.getAsJsonObject("network_friends").get(p.getOrDefault("ref", ""));
			sendJson(exchange, 200, (friends == null ? new JsonArray() : friends).toString());
			break;
		}
		case "user/invite_network_friend.json":
			if (networkFriend(user, p.getOrDefault("ref", ""), p.get("remote_userid")) == null) {
				error(exchange, 404, "Not a friend on this network");
				break;
			}
			JsonObject invite = new JsonObject();
			invite.addProperty("userid", user.get("id").getAsInt());
			invite.addProperty("ref", p.get("ref"));
			invite.addProperty("remote_userid", p.get("remote_userid"));
			invite.addProperty("remote_username", p.get("remote_username"));
			invites.add(invite);
			sendJson(exchange, 200, "true");
			break;
		case "user/autocheckins.json":
			sendJson(exchange, 200, user.getAsJsonArray("autocheckins").toString());
			break;
		case "places.json":
			nearbyPlaces(exchange, p);
			break;
		case "place/info.json":
			placeInfo(exchange, p.getOrDefault("network", "Foursquare"), p.get("id"));
			break;
		case "place/checkins.json": {
			JsonArray reply = new JsonArray();
			for (int i = checkins.size() - 1; i >= 0; i--) {
				if (p.getOrDefault("id", "").equals(string(checkins.get(i), "placeid")) && visible(user, checkins.get(i))) {
					reply.add(reply(checkins.get(i)));
				}
			}
			sendJson(exchange, 200, reply.toString());
			break;
		}
		default:
			error(exchange, 404, "No such path: " + path);
		}
	}

	private void signIn(HttpExchange exchange, String path, Map<String, String> p) throws IOException {
		JsonObject user = null;
		if (path.equals("auth/network.json")) {
			String[] token = p.getOrDefault("access_token", "").split(":", 2);
			String ref = p.getOrDefault("ref", "");
			for (JsonObject candidate : users) {
				JsonElement account = candidate.getAsJsonObject("networks").get(ref);
				if (token.length == 2 && token[0].equals(ref) && account != null && account.getAsJsonObject().get("id").getAsString().equals(token[1])) {
					user = candidate;
				}
			}
			if (user == null) {
				error(exchange, 401, "This account is not known");
				return;
			}
			if (!linked(user, ref)) {
				user.getAsJsonArray("linked").add(ref);
			}
		} else {
			String email = p.getOrDefault("email", "").trim();
			String password = p.getOrDefault("password", "");
			if (email.isEmpty() || password.isEmpty()) {
				error(exchange, 400, "Please enter your e-mail and password");
				return;
			}
			for (JsonObject candidate : users) {
				if (email.equalsIgnoreCase(string(candidate, "email"))) {
					user = candidate;
				}
			}
			if (path.equals("auth/signup.json")) {
				if (user != null) {
					error(exchange, 409, "This e-mail address already has an account");
					return;
				}
				user = new JsonObject();
				int id = nextUser++;
				user.addProperty("id", id);
				user.addProperty("email", email);
				user.addProperty("password", password);
				user.addProperty("phone", p.get("phone"));
				JsonObject profile = new JsonObject();
				profile.addProperty("firstname", p.get("firstname"));
				profile.addProperty("lastname", p.get("lastname"));
				profile.add("profile_photo_url", JsonNull.INSTANCE);
				user.add("profile", profile);
				user.add("friends", new JsonArray());
				JsonArray linked = new JsonArray();
				linked.add("friendswhere");
				user.add("linked", linked);
				JsonObject networks = new JsonObject();
				networks.add("friendswhere", account(String.valueOf(id), email));
				user.add("networks", networks);
				user.add("network_friends", new JsonObject());
				user.add("autocheckins", new JsonArray());
				users.add(user);
			} else if (user == null || !password.equals(string(user, "password"))) {
				error(exchange, 401, "Wrong e-mail or password");
				return;
			}
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, user);
		JsonObject reply = new JsonObject();
		reply.addProperty("token", token);
		reply.add("profile", profile(user));
		sendJson(exchange, 200, reply.toString());
	}

	private void getCheckins(HttpExchange exchange, JsonObject user, Map<String, String> p) throws IOException {
		long since = (long) number(p, "since", 0);
		Double lat = p.get("lat") == null ? null : number(p, "lat", 0);
		Double lng = p.get("lng") == null ? null : number(p, "lng", 0);
		if ("1".equals(p.get("tracking_enabled")) && lat != null && lng != null) {
			track(user, lat, lng);
		}
		JsonArray found = new JsonArray();
		for (JsonObject checkin : checkins) {
			double latitude = checkin.get("latitude").getAsDouble();
			double longitude = checkin.get("longitude").getAsDouble();
			if (checkin.get("created").getAsLong() >= since && visible(user, checkin)
					&& latitude >= number(p, "minlat", -90) && latitude <= number(p, "maxlat", 90)
					&& longitude >= number(p, "minlon", -180) && longitude <= number(p, "maxlon", 180)) {
				found.add(reply(checkin));
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("checkins", found);
		if ("1".equals(p.get("load_bradeto"))) {
			reply.add("bradeto", seed.getAsJsonArray("bradeto"));
		}
		if (lat != null && lng != null) {
			for (JsonElement venue : seed.getAsJsonArray("bradeto")) {
				JsonObject v = venue.getAsJsonObject();
				if (metres(lat, lng, v.get("latitude").getAsDouble(), v.get("longitude").getAsDouble()) <= NEARBY_VENUE_METRES) {
					reply.add("nearby_bradeto", v);
				}
			}
		}
		sendJson(exchange, 200, reply.toString());
	}

	private void putCheckin(HttpExchange exchange, JsonObject user, Map<String, String> p) throws IOException {
		int type = (int) number(p, "type", 0);
		String comment = p.getOrDefault("comment", "");
		if (p.get("latitude") == null || p.get("longitude") == null) {
			error(exchange, 400, "A check-in needs a position");
			return;
		}
		if (type == 1 && comment.isEmpty()) {
			error(exchange, 400, "A shout-out needs a comment");
			return;
		}
		JsonObject checkin = new JsonObject();
		checkin.addProperty("userid", user.get("id").getAsInt());
		checkin.add("network", JsonNull.INSTANCE);
		checkin.add("network_id", JsonNull.INSTANCE);
		checkin.add("checkin_network", JsonNull.INSTANCE);
		checkin.addProperty("latitude", number(p, "latitude", 0));
		checkin.addProperty("longitude", number(p, "longitude", 0));
		checkin.addProperty("type", type);
		checkin.addProperty("name", type == 1 ? null : p.get("name"));
		checkin.addProperty("comment", comment);
		checkin.addProperty("placeid", type == 1 ? null : p.get("placeid"));
		checkin.addProperty("idnetwork", p.get("idnetwork"));
		checkin.addProperty("share", p.getOrDefault("share", ""));
		checkin.addProperty("created", now());
		add(checkin);
		if (p.get("photo") != null && !p.get("photo").isEmpty()) {
			int id = checkin.get("id").getAsInt();
			photos.put(id, Base64.getMimeDecoder().decode(p.get("photo")));
			JsonArray list = new JsonArray();
			list.add("checkin/" + id + "/photo.json");
			checkin.add("photos", list);
		}
		sendJson(exchange, 200, reply(checkin).toString());
	}

	/** The user's Friendswhere tracking point: one a user, moved to the last position sent. */
	private void track(JsonObject user, double lat, double lng) {
		JsonObject point = null;
		for (JsonObject checkin : checkins) {
			if (user.get("id").equals(checkin.get("userid")) && "friendswhere".equals(string(checkin, "checkin_network"))) {
				point = checkin;
			}
		}
		if (point == null) {
			point = new JsonObject();
			point.add("userid", user.get("id"));
			point.add("network", JsonNull.INSTANCE);
			point.add("network_id", JsonNull.INSTANCE);
			point.addProperty("checkin_network", "friendswhere");
			point.addProperty("type", 1);
			point.add("comment", JsonNull.INSTANCE);
			add(point);
		}
		point.addProperty("latitude", lat);
		point.addProperty("longitude", lng);
		point.addProperty("created", now());
	}

	private void userProfile(HttpExchange exchange, JsonObject user, String userId) throws IOException {
		JsonObject reply = null;
		JsonArray theirs = new JsonArray();
		if (userId == null || userId.matches("\\d+")) {
			int id = userId == null ? user.get("id").getAsInt() : Integer.parseInt(userId);
			for (JsonObject candidate : users) {
				if (candidate.get("id").getAsInt() == id) {
					reply = id == user.get("id").getAsInt() ? profile(candidate) : candidate.getAsJsonObject("profile").deepCopy();
					reply.addProperty("id", id);
				}
			}
			for (int i = checkins.size() - 1; i >= 0; i--) {
				JsonElement author = checkins.get(i).get("userid");
				if (author != null && author.isJsonPrimitive() && author.getAsInt() == id && visible(user, checkins.get(i))) {
					theirs.add(reply(checkins.get(i)));
				}
			}
		} else {
			String[] parts = userId.split("-", 2);
			String ref = parts.length == 2 ? parts[1] : "";
			for (int i = checkins.size() - 1; i >= 0; i--) {
				JsonObject checkin = checkins.get(i);
				if (ref.equals(string(checkin, "network")) && parts[0].equals(string(checkin, "network_id")) && visible(user, checkin)) {
					theirs.add(reply(checkin));
					reply = checkin.getAsJsonObject("user").getAsJsonObject("profile").deepCopy();
				}
			}
		}
		if (reply == null) {
			error(exchange, 404, "No such user");
			return;
		}
		reply.add("checkins", theirs);
		sendJson(exchange, 200, reply.toString());
	}

	private void linkNetwork(HttpExchange exchange, JsonObject user, String ref, String accessToken) throws IOException {
		JsonElement account = user.getAsJsonObject("networks").get(ref);
		if (ref.equals("friendswhere")) {
			if (account == null) {
				error(exchange, 400, "Friendswhere needs an e-mail account");
				return;
			}
		} else if (accessToken == null || !accessToken.startsWith(ref + ":")) {
			error(exchange, 401, "No access to this network");
			return;
		} else {
			String id = accessToken.substring(ref.length() + 1);
			for (JsonObject other : users) {
				JsonElement theirs = other.getAsJsonObject("networks").get(ref);
				if (other != user && theirs != null && theirs.getAsJsonObject().get("id").getAsString().equals(id)) {
					error(exchange, 409, "This account belongs to another user");
					return;
				}
			}
			if (account == null || !account.getAsJsonObject().get("id").getAsString().equals(id)) {
				account = account(id, name(user));
				user.getAsJsonObject("networks").add(ref, account);
			}
		}
		if (!linked(user, ref)) {
			user.getAsJsonArray("linked").add(ref);
		}
		JsonObject reply = account.getAsJsonObject().deepCopy();
		reply.addProperty("ref", ref);
		sendJson(exchange, 200, reply.toString());
	}

	private void nearbyPlaces(HttpExchange exchange, Map<String, String> p) throws IOException {
		String network = p.getOrDefault("network", "Foursquare");
		String query = p.getOrDefault("query", "").trim().toLowerCase();
		double lat = number(p, "lat", 0);
		double lng = number(p, "lng", 0);
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement element : seed.getAsJsonArray("places")) {
			JsonObject place = element.getAsJsonObject();
			double distance = metres(lat, lng, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
			if (network.equalsIgnoreCase(place.get("network").getAsString()) && distance <= NEARBY_PLACES_METRES
					&& place.get("name").getAsString().toLowerCase().contains(query)) {
				JsonObject result = place.deepCopy();
				result.addProperty("distance", Math.round(distance));
				found.add(result);
			}
		}
		found.sort((a, b) -> Long.compare(a.get("distance").getAsLong(), b.get("distance").getAsLong()));
		JsonArray reply = new JsonArray();
		found.forEach(reply::add);
		sendJson(exchange, 200, reply.toString());
	}

	private void placeInfo(HttpExchange exchange, String network, String id) throws IOException {
		JsonObject place = place(network, id);
		if (place == null) {
			error(exchange, 404, "No such place");
			return;
		}
		JsonObject location = new JsonObject();
		JsonObject reply = new JsonObject();
		if (network.equalsIgnoreCase("Facebook")) {
			location.add("street", place.get("street"));
			location.add("city", place.get("city"));
			location.add("latitude", place.get("latitude"));
			location.add("longitude", place.get("longitude"));
			reply.add("id", place.get("id"));
			reply.add("name", place.get("name"));
			reply.add("location", location);
		} else {
			location.add("address", place.get("street"));
			location.add("city", place.get("city"));
			location.add("lat", place.get("latitude"));
			location.add("lng", place.get("longitude"));
			JsonObject venue = new JsonObject();
			venue.add("id", place.get("id"));
			venue.add("name", place.get("name"));
			venue.add("location", location);
			reply.add("venue", venue);
		}
		sendJson(exchange, 200, reply.toString());
	}

	/** What the app reads of a user: profile fields, id, e-mail, phone, linked networks, auto check-in places. */
	private JsonObject profile(JsonObject user) {
		JsonObject profile = user.getAsJsonObject("profile").deepCopy();
		profile.add("id", user.get("id"));
		profile.add("email", user.get("email"));
		profile.add("phone", user.get("phone"));
		JsonObject networks = new JsonObject();
		for (JsonElement ref : user.getAsJsonArray("linked")) {
			networks.add(ref.getAsString(), user.getAsJsonObject("networks").get(ref.getAsString()));
		}
		profile.add("networks", networks);
		profile.add("autocheckins", user.get("autocheckins"));
		return profile;
	}

	/** A check-in as sent: with its author's current profile under user.profile. */
	private JsonObject reply(JsonObject checkin) {
		JsonObject reply = checkin.deepCopy();
		if (!reply.has("photos")) {
			reply.add("photos", JsonNull.INSTANCE);
		}
		JsonElement userid = checkin.get("userid");
		if (userid != null && userid.isJsonPrimitive()) {
			for (JsonObject user : users) {
				if (user.get("id").getAsInt() == userid.getAsInt()) {
					JsonObject author = new JsonObject();
					author.add("id", user.get("id"));
					author.add("profile", user.get("profile"));
					reply.add("user", author);
				}
			}
		}
		return reply;
	}

	private boolean visible(JsonObject user, JsonObject checkin) {
		JsonElement author = checkin.get("userid");
		if (author != null && author.isJsonPrimitive()) {
			return author.getAsInt() == user.get("id").getAsInt() || user.getAsJsonArray("friends").contains(author);
		}
		String network = string(checkin, "network");
		return network != null && linked(user, network) && networkFriend(user, network, string(checkin, "network_id")) != null;
	}

	private JsonObject networkFriend(JsonObject user, String ref, String id) {
		JsonElement friends = user.getAsJsonObject("network_friends").get(ref);
		if (friends != null) {
			for (JsonElement friend : friends.getAsJsonArray()) {
				if (friend.getAsJsonObject().get("id").getAsString().equals(id)) {
					return friend.getAsJsonObject();
				}
			}
		}
		return null;
	}

	private JsonObject place(String network, String id) {
		for (JsonElement place : seed.getAsJsonArray("places")) {
			JsonObject p = place.getAsJsonObject();
			if (p.get("network").getAsString().equalsIgnoreCase(network) && p.get("id").getAsString().equals(id)) {
				return p;
			}
		}
		return null;
	}

	private JsonObject find(int id) {
		for (JsonObject checkin : checkins) {
			if (checkin.get("id").getAsInt() == id) {
				return checkin;
			}
		}
		return null;
	}

	private void add(JsonObject checkin) {
		checkin.addProperty("id", nextCheckin++);
		checkins.add(checkin);
	}

	private static boolean linked(JsonObject user, String ref) {
		return user.getAsJsonArray("linked").contains(new JsonPrimitive(ref));
	}

	private static JsonObject account(String id, String name) {
		JsonObject account = new JsonObject();
		account.addProperty("id", id);
		account.addProperty("name", name);
		return account;
	}

	private static String name(JsonObject user) {
		JsonObject profile = user.getAsJsonObject("profile");
		return string(profile, "firstname") + " " + string(profile, "lastname");
	}

	private static String string(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static double number(Map<String, String> p, String name, double otherwise) {
		try {
			return p.get(name) == null ? otherwise : Double.parseDouble(p.get(name));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private static void sendPhoto(HttpExchange exchange, byte[] photo) throws IOException {
		if (photo == null) {
			error(exchange, 404, "No photo");
		} else {
			send(exchange, 200, "image/jpeg", photo);
		}
	}
}
