package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the indoor venue server that ComManager talks to (setting snapp.venue.url).
 * POST /gis/json with d=Lat1,Lng1,Lat2,Lng2,Level,Session,Key[,Building,Floor]: replies
 * {"session":..., "list":[venue...]} with the level-3 venues whose perimeter meets the box, each on
 * its default floor, or the one building and floor asked; an empty Session gets a new session key,
 * an unknown one or an empty Key is refused. GET /api/images/thumb_TYPE.png serves venue icons.
 * Data: stubs/resources/stubs/venues.json and stubs/resources/stubs/venue-icons/.
 */
public class VenueServer extends StubServer {

	private final JsonArray buildings;
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

	public VenueServer() throws IOException {
		buildings = JsonParser.parseString(resource("/stubs/venues.json")).getAsJsonObject().getAsJsonArray("buildings");
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/api/images/thumb_") && path.endsWith(".png")) {
			String type = path.substring("/api/images/thumb_".length(), path.length() - 4);
			sendPng(exchange, type.matches("[a-z]+") ? "/stubs/venue-icons/" + type + ".png" : null);
			return;
		}
		if (!path.equals("/gis/json")) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> params = params(exchange);
		String[] d = params.getOrDefault("d", "").split(",", -1);
		if (d.length != 7 && d.length != 9) {
			error(exchange, 400, "query");
			return;
		}
		double latA = Double.parseDouble(d[0]), lngA = Double.parseDouble(d[1]);
		double latB = Double.parseDouble(d[2]), lngB = Double.parseDouble(d[3]);
		int level = Integer.parseInt(d[4]);
		String session = d[5];
		if (d[6].isEmpty()) {
			error(exchange, 403, "key");
			return;
		}
		if (session.isEmpty()) {
			session = UUID.randomUUID().toString().replace("-", "");
			sessions.add(session);
		} else if (!sessions.contains(session)) {
			error(exchange, 403, "session");
			return;
		}
		int building = d.length == 9 ? Integer.parseInt(d[7]) : 0;
		int floor = d.length == 9 ? Integer.parseInt(d[8]) : 0;

		JsonArray list = new JsonArray();
		for (JsonElement e : level == 3 ? buildings : new JsonArray()) {
			JsonObject b = e.getAsJsonObject();
			if (building != 0) {
				if (b.get("building").getAsInt() == building && b.getAsJsonObject("floors").has(String.valueOf(floor))) {
					list.add(venue(b, floor));
				}
			} else if (meets(b.getAsJsonArray("perimeter"), Math.min(latA, latB), Math.max(latA, latB),
					Math.min(lngA, lngB), Math.max(lngA, lngB))) {
				list.add(venue(b, b.get("floor").getAsInt()));
			}
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("session", session);
		reply.add("list", list);
		sendJson(exchange, 200, reply.toString());
	}

	/** Whether the bounding box of the [lng, lat] points meets the box asked. */
	private static boolean meets(JsonArray points, double latMin, double latMax, double lngMin, double lngMax) {
		double[] box = box(points);
		return box[0] <= latMax && box[1] >= latMin && box[2] <= lngMax && box[3] >= lngMin;
	}

	/** latMin, latMax, lngMin, lngMax of [lng, lat] points. */
	private static double[] box(JsonArray points) {
		double[] box = {90, -90, 180, -180};
		for (JsonElement p : points) {
			double lng = p.getAsJsonArray().get(0).getAsDouble(), lat = p.getAsJsonArray().get(1).getAsDouble();
			box[0] = Math.min(box[0], lat);
			box[1] = Math.max(box[1], lat);
			box[2] = Math.min(box[2], lng);
			box[3] = Math.max(box[3], lng);
		}
		return box;
	}

	/** [lng, lat] of the middle of the points' bounding box. */
	private static JsonArray centroid(JsonArray points) {
		double[] box = box(points);
		JsonArray c = new JsonArray();
		c.add((box[2] + box[3]) / 2);
		c.add((box[0] + box[1]) / 2);
		return c;
	}

	/** One building on one floor, in the shape MapDataParser.parseLevel3 reads. */
	private static JsonObject venue(JsonObject b, int floor) {
		JsonObject plan = b.getAsJsonObject("floors").getAsJsonObject(String.valueOf(floor));
		JsonObject v = new JsonObject();
		v.add("building", b.get("building"));
		v.add("name", b.get("name"));
		v.addProperty("floor", floor);
		JsonArray floors = new JsonArray();
		for (Map.Entry<String, JsonElement> f : b.getAsJsonObject("floors").entrySet()) {
			JsonArray pair = new JsonArray();
			pair.add(f.getValue().getAsJsonObject().get("name"));
			pair.add(Integer.parseInt(f.getKey()));
			floors.add(pair);
		}
		v.add("floors", floors);
		v.add("perimeter", b.get("perimeter"));
		v.add("centroid", centroid(b.getAsJsonArray("perimeter")));
		v.add("icons", plan.has("icons") ? plan.get("icons") : new JsonArray());
		v.add("corridors", plan.has("corridors") ? plan.get("corridors") : new JsonArray());
		for (String kind : new String[] {"halls", "passages", "holes", "rooms"}) {
			JsonArray blocks = new JsonArray();
			for (JsonElement e : plan.has(kind) ? plan.getAsJsonArray(kind) : new JsonArray()) {
				JsonObject block = e.getAsJsonObject().deepCopy();
				block.add("centroid", centroid(block.getAsJsonArray("boundaries")));
				if (!block.has("descriptio")) {
					block.addProperty("descriptio", "");
				}
				if (!block.has("priority")) {
					block.addProperty("priority", 1);
				}
				if (!block.has("boxed")) {
					block.addProperty("boxed", 100);
				}
				if (!block.has("angle")) {
					block.addProperty("angle", 0);
				}
				blocks.add(block);
			}
			v.add(kind, blocks);
		}
		return v;
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new VenueServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.url());
	}
}
