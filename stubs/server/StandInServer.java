/*
 * Stand-in for the servers the app calls, which can't be had here:
 * - the app's own server: its .php scripts, keeping each device's state, preferences and saved
 *   searches in memory;
 * - the classifieds site: every other host is answered with the file SITE_DIR/HOST/PATH (feeds,
 *   post pages), 404 where there is none;
 * - Twitter's REST API as twitter4j 2.1.12 calls it (api.twitter.com/1/): account/settings.json
 *   and statuses/update.json, a plain stand-in for a sign-in service that takes any access token.
 * The app reaches it as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=PORT). It prints
 * a line for each request it answers.
 *
 *     java stubs/server/StandInServer.java PORT SITE_DIR
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every request through one synchronized handler, which routes by host and final path
 * segment to the Twitter, app-script or file branch. All state lives in static maps that start
 * empty and are lost when the process stops. Request parameters come from the query and the form
 * body merged, with body values overriding query values of the same name.
 */
public class StandInServer {

	private static final Set<String> APP_SCRIPTS = Set.of("set_device_state.php", "set_preferences.php",
			"create_search.php", "delete_search.php", "set_last_date_post.php", "syncronize_from_device.php",
			"get_searchs.php");
	/** Parameters the app sends in Base64. */
	private static final Set<String> BASE64 = Set.of("last_post_date", "date", "searchs");
	private static final DateTimeFormatter TWITTER_DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy",
			Locale.ENGLISH);
	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]+)\"");

	/** device: its state, offline and email */
	private static final Map<String, Map<String, String>> devices = new TreeMap<>();
	/** device: search id: the search's fields, its last post date among them */
	private static final Map<String, Map<String, Map<String, String>>> searches = new TreeMap<>();
	/** access token: the statuses posted with it */
	private static final Map<String, List<String>> statuses = new HashMap<>();

	private static Path site;

	record Answer(int status, String type, byte[] body) {
		static Answer text(int status, String type, String body) {
			return new Answer(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws IOException {
		site = Paths.get(args[1]);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getRawPath();
		String script = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = parameters(uri.getRawQuery());
		params.putAll(parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

		Answer answer;
		if (host.equals("api.twitter.com")) {
			answer = twitter(path, params, exchange.getRequestHeaders().getFirst("Authorization"));
		} else if (APP_SCRIPTS.contains(script)) {
			answer = appServer(script, params);
		} else {
			answer = file(host, path);
		}
		System.out.println(answer.status() + " " + exchange.getRequestMethod() + " " + host + path + " " + params);

		exchange.getResponseHeaders().set("Content-Type", answer.type());
		exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.body());
		}
	}

	/** A query or form body; Base64 values are decoded, the others URL-decoded. */
	private static Map<String, String> parameters(String query) {
		Map<String, String> params = new TreeMap<>();
		if (query == null) {
			return params;
		}
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].isEmpty()) {
				continue;
			}
			String value = kv.length > 1 ? kv[1] : "";
			try {
				value = BASE64.contains(kv[0]) ? new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8)
						: URLDecoder.decode(value, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				value = null;
			}
			params.put(kv[0], value);
		}
		return params;
	}

	private static Answer appServer(String script, Map<String, String> p) {
		String device = p.get("device");
		if (device == null) {
			return Answer.text(400, "text/plain", "no device");
		}
		Map<String, Map<String, String>> deviceSearches = searches.computeIfAbsent(device, d -> new TreeMap<>());
		switch (script) {
		case "set_device_state.php":
			if (!p.containsKey("state")) {
				break;
			}
			devices.computeIfAbsent(device, d -> new TreeMap<>()).put("state", p.get("state"));
			return Answer.text(200, "text/plain", "ok");
		case "set_preferences.php":
			if (!p.containsKey("offline") || !p.containsKey("email")) {
				break;
			}
			Map<String, String> prefs = devices.computeIfAbsent(device, d -> new TreeMap<>());
			prefs.put("offline", p.get("offline"));
			prefs.put("email", p.get("email"));
			return Answer.text(200, "text/plain", "ok");
		case "create_search.php":
			if (p.get("id") == null || p.get("last_post_date") == null) {
				break;
			}
			Map<String, String> search = new TreeMap<>(p);
			search.remove("device");
			deviceSearches.put(p.get("id"), search);
			return Answer.text(200, "text/plain", "ok");
		case "delete_search.php":
			if (deviceSearches.remove(String.valueOf(p.get("id"))) == null) {
				return Answer.text(404, "text/plain", "no such search");
			}
			return Answer.text(200, "text/plain", "ok");
		case "set_last_date_post.php":
			if (!deviceSearches.containsKey(String.valueOf(p.get("id"))) || p.get("date") == null) {
				break;
			}
			deviceSearches.get(p.get("id")).put("last_post_date", p.get("date"));
			return Answer.text(200, "text/plain", "ok");
		case "syncronize_from_device.php":
			if (p.get("searchs") == null) {
				break;
			}
			for (String entry : p.get("searchs").split("&&")) {
				String[] idDate = entry.split("&", 2);
				if (idDate.length == 2) {
					deviceSearches.computeIfAbsent(idDate[0], id -> new TreeMap<>()).put("last_post_date", idDate[1]);
				}
			}
			return Answer.text(200, "text/plain", "ok");
		case "get_searchs.php":
			StringBuilder json = new StringBuilder("[");
			for (Map.Entry<String, Map<String, String>> s : deviceSearches.entrySet()) {
				json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(quote(s.getKey()))
						.append(",\"date\":").append(quote(s.getValue().get("last_post_date"))).append("}");
			}
			return Answer.text(200, "application/json", json.append("]").toString());
		}
		return Answer.text(400, "text/plain", "missing parameters");
	}

	private static Answer file(String host, String path) throws IOException {
		Path file = site.resolve(host).resolve(path.substring(1));
		if (!Files.isRegularFile(file)) {
			return Answer.text(404, "text/plain", "not found");
		}
		String type = path.endsWith(".rss") || path.endsWith(".xml") ? "application/rss+xml" : "text/html";
		return new Answer(200, type, Files.readAllBytes(file));
	}

	private static Answer twitter(String path, Map<String, String> p, String authorization) {
		// Twitter checks the OAuth signature and rejects unknown tokens with 401, but this stub
		// only looks for an oauth_token="..." value in the Authorization header, so any token is
		// accepted.
		Matcher token = OAUTH_TOKEN.matcher(String.valueOf(authorization));
		if (!token.find()) {
			return twitterError(401, path, "Could not authenticate you.");
		}
		switch (path) {
		case "/1/account/settings.json":
			// This is the same fixed body for every token, whereas Twitter returns the signed-in
			// account's own settings.
			return Answer.text(200, "application/json", "{\"sleep_time\":{\"enabled\":false,\"start_time\":null,"
					+ "\"end_time\":null},\"trend_location\":null,\"geo_enabled\":false,\"language\":\"en\","
					+ "\"always_use_https\":false,\"discoverable_by_email\":false,\"time_zone\":null}");
		case "/1/statuses/update.json":
			String status = p.get("status");
			if (status == null) {
				return twitterError(403, path, "Missing status.");
			}
			List<String> posted = statuses.computeIfAbsent(token.group(1), t -> new ArrayList<>());
			if (posted.contains(status)) {
				return twitterError(403, path, "Status is a duplicate.");
			}
			posted.add(status);
			// The id is the number of statuses posted with this token, so the first status under
			// any two tokens both get id 1, whereas Twitter's status ids are unique across the
			// service.
			return Answer.text(200, "application/json", "{\"id\":" + posted.size() + ",\"text\":" + quote(status)
					+ ",\"source\":\"web\",\"created_at\":\"" + TWITTER_DATE.format(ZonedDateTime.now()) + "\",\"truncated\":false,"
					+ "\"favorited\":false,\"retweet_count\":0,\"retweeted\":false}");
		}
		return twitterError(404, path, "Sorry, that page does not exist");
	}

	private static Answer twitterError(int status, String path, String message) {
		return Answer.text(status, "application/json", "{\"request\":" + quote(path) + ",\"error\":" + quote(message) + "}");
	}

	private static String quote(String s) {
		if (s == null) {
			return "null";
		}
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
