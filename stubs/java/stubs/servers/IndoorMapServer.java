package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the indoor map server that BradetoCommunityManager and the com.bradeto.mapapi data
 * store call (settings snapp.indoor.url and snapp.icons.url). Serves the /v4/resources/ paths:
 * msession (key header to token), communitymap, levelgeometry, directory, theme and route, and the
 * icons at /api/images/thumb_NAME.png. Data requests without a token it gave out get 401. Data:
 * stubs/indoor/indoor-map.json (one community, 78) and stubs/indoor/thumb_*.png.
 */
public class IndoorMapServer extends StubServer {

	private final JsonObject data;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public IndoorMapServer() throws IOException {
		data = JsonParser.parseString(resource("/stubs/indoor/indoor-map.json")).getAsJsonObject();
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new IndoorMapServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.url());
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/api/images/thumb_")) {
			sendPng(exchange, "/stubs/indoor/" + path.substring(12));
			return;
		}
		String[] parts = path.split("/");
		// /v4/resources/KIND/json/NAME/VALUE/...
		if (parts.length < 5 || !parts[1].equals("v4") || !parts[2].equals("resources") || !parts[4].equals("json")) {
			error(exchange, 404, "not found");
			return;
		}
		String kind = parts[3];
		if (kind.equals("msession")) {
			String key = exchange.getRequestHeaders().getFirst("key");
			if (key == null || !data.getAsJsonArray("keys").contains(new JsonPrimitive(key))) {
				error(exchange, 403, "invalid key");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			JsonObject reply = new JsonObject();
			reply.addProperty("token", token);
			sendJson(exchange, 200, reply.toString());
			return;
		}
		String token = exchange.getRequestHeaders().getFirst("token");
		if (token == null || !tokens.contains(token)) {
			error(exchange, 401, "not authorized");
			return;
		}
		Map<String, String> args = new HashMap<String, String>();
		for (int i = 5; i + 1 < parts.length; i += 2) {
			args.put(parts[i], parts[i + 1]);
		}
		if (kind.equals("theme")) {
			JsonElement theme = data.getAsJsonObject("themes").get(args.get("family") + "/" + args.get("maptype"));
			if (theme == null) {
				error(exchange, 404, "no such theme");
			} else {
				sendJson(exchange, 200, theme.toString());
			}
			return;
		}
		JsonObject community = community(args.get("cid"));
		if (community == null || (args.containsKey("version") && !args.get("version").equals(community.get("v").getAsString()))) {
			error(exchange, 404, "no such community or version");
			return;
		}
		JsonObject reply = null;
		if (kind.equals("communitymap")) {
			reply = community.deepCopy();
			for (JsonElement drawing : reply.getAsJsonArray("d")) {
				for (JsonElement level : drawing.getAsJsonObject().getAsJsonArray("lvl")) {
					level.getAsJsonObject().remove("g");
				}
			}
		} else if (kind.equals("levelgeometry")) {
			reply = level(community, number(args.get("lid")));
			if (reply != null) {
				reply = reply.deepCopy();
				reply.addProperty("cid", community.get("id").getAsInt());
			}
		} else if (kind.equals("directory")) {
			reply = directory(community, number(args.get("did")));
		} else if (kind.equals("route")) {
			Map<String, String> params = params(exchange);
			double[] start = place(community, params, "start");
			double[] end = place(community, params, "end");
			reply = start == null || end == null ? null : route(community, start, end);
			if (reply != null) {
				reply.addProperty("cid", community.get("id").getAsInt());
				reply.addProperty("lang", args.get("lang"));
				reply.add("v", community.get("v"));
			}
		}
		if (reply == null) {
			error(exchange, 404, "not found");
		} else {
			sendJson(exchange, 200, reply.toString());
		}
	}

	private static int number(String value) {
		try {
			return value == null ? -1 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private JsonObject community(String cid) {
		for (JsonElement c : data.getAsJsonArray("communities")) {
			if (c.getAsJsonObject().get("id").getAsString().equals(cid)) {
				return c.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject drawingOf(JsonObject community, int levelId) {
		for (JsonElement drawing : community.getAsJsonArray("d")) {
			for (JsonElement level : drawing.getAsJsonObject().getAsJsonArray("lvl")) {
				if (level.getAsJsonObject().get("id").getAsInt() == levelId) {
					return drawing.getAsJsonObject();
				}
			}
		}
		return null;
	}

	private static JsonObject level(JsonObject community, int levelId) {
		JsonObject drawing = drawingOf(community, levelId);
		if (drawing != null) {
			for (JsonElement level : drawing.getAsJsonArray("lvl")) {
				if (level.getAsJsonObject().get("id").getAsInt() == levelId) {
					return level.getAsJsonObject();
				}
			}
		}
		return null;
	}

	/** The named rooms of a drawing: "e" entries with the text and [levelId, [geometryId]]. */
	private static JsonObject directory(JsonObject community, int drawingId) {
		for (JsonElement d : community.getAsJsonArray("d")) {
			JsonObject drawing = d.getAsJsonObject();
			if (drawing.get("id").getAsInt() != drawingId) {
				continue;
			}
			JsonArray entries = new JsonArray();
			for (JsonElement level : drawing.getAsJsonArray("lvl")) {
				for (JsonElement g : level.getAsJsonObject().getAsJsonArray("g")) {
					JsonObject geometry = g.getAsJsonObject();
					if (geometry.get("t").getAsString().equals("Unit")) {
						JsonArray ids = new JsonArray();
						ids.add(geometry.get("id"));
						JsonArray gr = new JsonArray();
						gr.add(level.getAsJsonObject().get("id"));
						gr.add(ids);
						JsonObject entry = new JsonObject();
						entry.add("txt", geometry.get("nm"));
						entry.add("gr", gr);
						entries.add(entry);
					}
				}
			}
			JsonObject reply = new JsonObject();
			reply.add("e", entries);
			return reply;
		}
		return null;
	}

	/**
	 * A route end as {levelId, x, y}: from PREFIXgeom (a geometry's centre), PREFIXmx/my/lid, or
	 * PREFIXlat/lon with PREFIXlid or PREFIXzlevel (the level of that z in the smallest drawing
	 * whose geometry bounds hold the point; PREFIXzcontext, when not 0, names the drawing).
	 */
	private static double[] place(JsonObject community, Map<String, String> params, String prefix) {
		if (params.containsKey(prefix + "geom")) {
			int id = number(params.get(prefix + "geom"));
			for (JsonElement d : community.getAsJsonArray("d")) {
				for (JsonElement level : d.getAsJsonObject().getAsJsonArray("lvl")) {
					for (JsonElement g : level.getAsJsonObject().getAsJsonArray("g")) {
						if (g.getAsJsonObject().get("id").getAsInt() == id) {
							return new double[] { level.getAsJsonObject().get("id").getAsInt(),
									g.getAsJsonObject().get("mx").getAsDouble(), g.getAsJsonObject().get("my").getAsDouble() };
						}
					}
				}
			}
			return null;
		}
		if (params.containsKey(prefix + "mx")) {
			return new double[] { number(params.get(prefix + "lid")),
					Double.parseDouble(params.get(prefix + "mx")), Double.parseDouble(params.get(prefix + "my")) };
		}
		if (!params.containsKey(prefix + "lat")) {
			return null;
		}
		double lat = Double.parseDouble(params.get(prefix + "lat"));
		double lon = Double.parseDouble(params.get(prefix + "lon"));
		int zcontext = number(params.getOrDefault(prefix + "zcontext", "0"));
		int zlevel = number(params.getOrDefault(prefix + "zlevel", "0"));
		int lid = number(params.getOrDefault(prefix + "lid", "0"));
		double[] best = null;
		double bestArea = Double.MAX_VALUE;
		for (JsonElement d : community.getAsJsonArray("d")) {
			JsonObject drawing = d.getAsJsonObject();
			JsonArray t = drawing.getAsJsonArray("t");
			double a = t.get(0).getAsDouble(), b = t.get(1).getAsDouble(), c = t.get(2).getAsDouble(), e = t.get(3).getAsDouble();
			double dlon = lon - t.get(4).getAsDouble(), dlat = lat - t.get(5).getAsDouble(), det = a * e - c * b;
			double x = (dlon * e - c * dlat) / det, y = (a * dlat - b * dlon) / det;
			for (JsonElement l : drawing.getAsJsonArray("lvl")) {
				JsonObject level = l.getAsJsonObject();
				if (lid > 0 ? level.get("id").getAsInt() == lid
						: (zcontext == 0 || zcontext == drawing.get("id").getAsInt()) && level.get("z").getAsInt() == zlevel) {
					double area = lid > 0 ? 0 : areaHolding(level, x, y);
					if (area < bestArea) {
						bestArea = area;
						best = new double[] { level.get("id").getAsInt(), x, y };
					}
				}
			}
		}
		return best;
	}

	/** The area of the bounds of the level's geometry when they hold x, y, else MAX_VALUE. */
	private static double areaHolding(JsonObject level, double x, double y) {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (JsonElement g : level.getAsJsonArray("g")) {
			for (JsonElement s : g.getAsJsonObject().getAsJsonArray("shp")) {
				JsonArray shape = s.getAsJsonArray();
				for (int i = 1; i + 1 < shape.size(); i += 2) {
					minX = Math.min(minX, shape.get(i).getAsDouble());
					maxX = Math.max(maxX, shape.get(i).getAsDouble());
					minY = Math.min(minY, shape.get(i + 1).getAsDouble());
					maxY = Math.max(maxY, shape.get(i + 1).getAsDouble());
				}
			}
		}
		boolean holds = x >= minX && x <= maxX && y >= minY && y <= maxY;
		return holds ? (maxX - minX) * (maxY - minY) : Double.MAX_VALUE;
	}

	/**
	 * The route between two ends: one straight leg on a shared level, or, between two levels of one
	 * building, a leg to the stairs that link them and a leg from those stairs on the other level.
	 * Ends in different buildings have no route.
	 */
	private static JsonObject route(JsonObject community, double[] start, double[] end) {
		int startLevel = (int) start[0], endLevel = (int) end[0];
		JsonObject drawing = drawingOf(community, startLevel);
		if (drawing == null || drawing != drawingOf(community, endLevel)) {
			return null;
		}
		JsonArray legs = new JsonArray();
		double distance;
		if (startLevel == endLevel) {
			distance = leg(legs, startLevel, start[1], start[2], end[1], end[2]);
		} else {
			double[] stairs = null, other = null;
			for (JsonElement g : level(community, startLevel).getAsJsonArray("g")) {
				JsonArray links = g.getAsJsonObject().getAsJsonArray("lk");
				for (int i = 0; links != null && i < links.size(); i++) {
					if (links.get(i).getAsJsonArray().get(0).getAsInt() == endLevel) {
						int linked = links.get(i).getAsJsonArray().get(1).getAsInt();
						stairs = new double[] { g.getAsJsonObject().get("mx").getAsDouble(), g.getAsJsonObject().get("my").getAsDouble() };
						for (JsonElement h : level(community, endLevel).getAsJsonArray("g")) {
							if (h.getAsJsonObject().get("id").getAsInt() == linked) {
								other = new double[] { h.getAsJsonObject().get("mx").getAsDouble(), h.getAsJsonObject().get("my").getAsDouble() };
							}
						}
					}
				}
			}
			if (stairs == null || other == null) {
				return null;
			}
			distance = leg(legs, startLevel, start[1], start[2], stairs[0], stairs[1])
					+ leg(legs, endLevel, other[0], other[1], end[1], end[2]);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("d", Math.round(distance * 10) / 10.0);
		reply.add("rt", legs);
		reply.add("s", end(start));
		reply.add("e", end(end));
		return reply;
	}

	private static double leg(JsonArray legs, int levelId, double x1, double y1, double x2, double y2) {
		JsonArray shape = new JsonArray();
		shape.add(1);
		shape.add(x1);
		shape.add(y1);
		shape.add(x2);
		shape.add(y2);
		JsonArray shapes = new JsonArray();
		shapes.add(shape);
		JsonObject geometry = new JsonObject();
		geometry.addProperty("id", -1 - legs.size());
		geometry.addProperty("t", "Route");
		geometry.add("shp", shapes);
		geometry.addProperty("mx", (x1 + x2) / 2);
		geometry.addProperty("my", (y1 + y2) / 2);
		JsonObject leg = new JsonObject();
		leg.addProperty("lid", levelId);
		leg.add("g", geometry);
		legs.add(leg);
		return Math.hypot(x2 - x1, y2 - y1);
	}

	private static JsonObject end(double[] place) {
		JsonObject end = new JsonObject();
		end.addProperty("lid", (int) place[0]);
		end.addProperty("mx", place[1]);
		end.addProperty("my", place[2]);
		return end;
	}
}
