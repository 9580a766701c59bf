// Stand-in for the Revlo web API: serves rewards and redemptions from a JSON data file on this machine.
package revlo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Holds the data file's "rewards" and "redemptions" in memory and changes them as they are patched.
 * Requests are handled one at a time.
 */
public class RevloApi {
	private static final int PAGE_SIZE = 10;
	private final String apiKey;
	private final JSONObject data;
	private final HttpServer http;

	public RevloApi(int port, String apiKey, File dataFile) throws IOException {
		this.apiKey = apiKey;
		this.data = new JSONObject(Files.readString(dataFile.toPath()));
		// Binds only to localhost and speaks plain HTTP, unlike the Revlo service, which is
		// reached over HTTPS at its own public host.
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/1/", this::handle);
		http.start();
	}

	/** Usage: java -cp standins.jar revlo.RevloApi PORT API_KEY DATA.json */
	public static void main(String[] args) throws IOException {
		RevloApi api = new RevloApi(Integer.parseInt(args[0]), args[1], new File(args[2]));
		System.out.println("[Revlo] listening on http://localhost:" + api.getPort());
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		if (exchange.getRequestURI().getQuery() != null) {
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				String[] keyAndValue = pair.split("=", 2);
				query.put(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
			}
		}
		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		int status = 200;
		JSONObject answer;
		String done = "";
		if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
			status = 400;
			answer = new JSONObject().put("error", "Invalid API key");
		} else if (method.equals("GET") && path.equals("/1/rewards")) {
			answer = new JSONObject().put("rewards", page(data.getJSONArray("rewards"), page));
		} else if (method.equals("GET") && path.equals("/1/redemptions")) {
			JSONArray selected = new JSONArray();
			for (Object item : data.getJSONArray("redemptions")) {
				JSONObject redemption = (JSONObject) item;
				if (matches(redemption, query, "completed") && matches(redemption, query, "refunded")) {
					selected.put(redemption);
				}
			}
			answer = new JSONObject().put("redemptions", page(selected, page));
		} else if (method.equals("PATCH") && path.startsWith("/1/redemptions/")) {
			answer = find(path.substring("/1/redemptions/".length()));
			if (answer == null) {
				status = 404;
				answer = new JSONObject().put("error", "Redemption not found");
			} else {
				JSONObject changes = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8));
				for (String key : changes.keySet()) {
					answer.put(key, changes.get(key));
				}
				done = " marked " + changes;
			}
		} else {
			status = 404;
			answer = new JSONObject().put("error", "Not found");
		}
		System.out.println("[Revlo] " + method + " " + exchange.getRequestURI() + " -> " + status + done);
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** A flag that the query leaves out selects both values. */
	private static boolean matches(JSONObject redemption, Map<String, String> query, String flag) {
		return !query.containsKey(flag) || redemption.optBoolean(flag) == Boolean.parseBoolean(query.get(flag));
	}

	private static JSONArray page(JSONArray items, int page) {
		JSONArray selected = new JSONArray();
		for (int i = Math.max(0, (page - 1) * PAGE_SIZE); i < Math.min(items.length(), page * PAGE_SIZE); i++) {
			selected.put(items.get(i));
		}
		return selected;
	}

	private JSONObject find(String redemptionId) {
		for (Object item : data.getJSONArray("redemptions")) {
			if (String.valueOf(((JSONObject) item).get("redemption_id")).equals(redemptionId)) {
				return (JSONObject) item;
			}
		}
		return null;
	}
}
