package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad server that AdwhereManager asks (setting snapp.ads.url).
 * POST /api/zones?lat=&lng=&radius=&count=: replies {"zones":[...]} with the zones within radius
 * metres of the point, nearest first, at most count, each with its ads; logo and ad image names
 * become URLs of this server. GET /images/NAME.png serves them.
 * Data: stubs/resources/stubs/ads.json and stubs/resources/stubs/ads/.
 */
public class AdServer extends StubServer {

	private final JsonArray zones;

	public AdServer() throws IOException {
		zones = JsonParser.parseString(resource("/stubs/ads.json")).getAsJsonObject().getAsJsonArray("zones");
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/images/")) {
			String name = path.substring("/images/".length());
			sendPng(exchange, name.matches("[a-z_]+\\.png") ? "/stubs/ads/" + name : null);
			return;
		}
		if (!path.equals("/api/zones")) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> params = params(exchange);
		double lat = Double.parseDouble(params.get("lat"));
		double lng = Double.parseDouble(params.get("lng"));
		double radius = Double.parseDouble(params.get("radius"));
		int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : Integer.MAX_VALUE;

		List<JsonObject> near = new ArrayList<JsonObject>();
		for (JsonElement e : zones) {
			JsonObject z = e.getAsJsonObject().deepCopy();
			double d = metres(lat, lng, z.get("lat").getAsDouble(), z.get("lng").getAsDouble());
			if (d <= radius) {
				z.addProperty("distance", d);
				z.addProperty("logo", url() + "/images/" + z.get("logo").getAsString());
				for (JsonElement ad : z.getAsJsonArray("ads")) {
					JsonObject a = ad.getAsJsonObject();
					a.addProperty("image", url() + "/images/" + a.get("image").getAsString());
				}
				near.add(z);
			}
		}
		near.sort(Comparator.comparingDouble(z -> z.get("distance").getAsDouble()));
		JsonArray list = new JsonArray();
		near.stream().limit(count).forEach(list::add);
		JsonObject reply = new JsonObject();
		reply.add("zones", list);
		sendJson(exchange, 200, reply.toString());
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new AdServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.url());
	}
}
