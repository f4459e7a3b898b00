/*
 * A local JDK HTTP server on the loopback address. It merges parameters from cookies, the query
 * and the form body, needs d (or u) and pk, and keeps the users and records per device. It answers
 * the launch, try-now, report and web-page paths under /resources/sdk/.
 */
package rewardsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's rewards server, which can't be had here: a plain JDK HTTP server on
 * this machine that serves each resource GDKURLUtil names under /resources/sdk/ and computes each
 * answer from the request. Start it with
 *   java stubs/rewardsserver/RewardsServer.java PORT [name=value ...]
 * where each name=value replaces one of the launch answer's frequencies (seconds) and flags.
 */
public class RewardsServer {

	private static final String ROOT = "/resources/sdk/";

	final Map<String, String> settings = new LinkedHashMap<>();
	/** Device id to the name that signed up on it. */
	public final Map<String, String> users = new ConcurrentHashMap<>();
	/** Device id to the missions, purchases and download clicks it reported. */
	public final Map<String, List<String>> records = new ConcurrentHashMap<>();
	private HttpServer server;

	public RewardsServer(String... settings) {
		this.settings.put("userKnownLaunchFreq", "3600");
		this.settings.put("userUnknownLaunchFreq", "0");
		this.settings.put("tryNowUrlFreq", "86400");
		this.settings.put("launchActive", "true");
		this.settings.put("missionCompleteActive", "true");
		this.settings.put("inAppPurchaseActive", "true");
		for (String setting : settings) {
			String[] pair = setting.split("=", 2);
			this.settings.put(pair[0], pair[1]);
		}
	}

	public static void main(String[] args) throws IOException {
		new RewardsServer(Arrays.copyOfRange(args, 1, args.length)).start(Integer.parseInt(args[0]));
		System.out.println("Rewards server stand-in on http://localhost:" + args[0] + ROOT);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(ROOT, this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		decode(cookies, ";", params);
		decode(exchange.getRequestURI().getRawQuery(), "&", params);
		decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&", params);
		// The sign-up page names the device u, every other request d.
		String device = params.containsKey("d") ? params.get("d") : params.get("u");
		String partnerKey = params.get("pk");
		if (device == null || partnerKey == null) {
			send(exchange, 403, "text/plain", "A partner key and a device id are needed.");
			return;
		}
		List<String> record = records.computeIfAbsent(device, key -> new CopyOnWriteArrayList<>());
		String user = users.get(device);
		switch (exchange.getRequestURI().getPath().substring(ROOT.length())) {
		case "app_launch_v1":
			StringBuilder json = new StringBuilder("{");
			for (Map.Entry<String, String> setting : settings.entrySet()) {
				json.append(quote(setting.getKey())).append(':').append(setting.getValue()).append(',');
			}
			if (user != null) {
				json.append("\"user\":").append(quote(user)).append(',');
			}
			json.setCharAt(json.length() - 1, '}');
			send(exchange, 200, "application/json", json.toString());
			break;
		case "mission_complete_v1":
			record(exchange, record, "mission complete");
			break;
		case "in_app_purchase_v1":
			record(exchange, record, "purchase of " + params.get("value"));
			break;
		case "download_giftiz_clic_v1":
			record(exchange, record, "download click");
			break;
		case "try_now_url_v1":
			send(exchange, 200, "application/json", "{\"tryNowUrl\":" + quote("market://details?id=com.purplebrain.giftiz&referrer="
					+ URLEncoder.encode(partnerKey, StandardCharsets.UTF_8)) + ",\"tryNowUrlFreq\":" + settings.get("tryNowUrlFreq") + "}");
			break;
		case "unknown_user_webpage":
			String name = params.get("name");
			if (name == null || name.isEmpty()) {
				send(exchange, 200, "text/html", "<html><body><form method=\"post\">Your name: <input name=\"name\">"
						+ " <input type=\"submit\" value=\"Sign up\"></form></body></html>");
				break;
			}
			// Linked to the device; the cookies let this browser see its page later.
			users.put(device, name);
			exchange.getResponseHeaders().add("Set-Cookie", "d=" + URLEncoder.encode(device, StandardCharsets.UTF_8) + "; Path=" + ROOT);
			exchange.getResponseHeaders().add("Set-Cookie", "pk=" + URLEncoder.encode(partnerKey, StandardCharsets.UTF_8) + "; Path=" + ROOT);
			send(exchange, 200, "text/html", "<html><body>Signed up as " + html(name) + ".</body></html>");
			break;
		case "known_user_webpage":
			StringBuilder page = new StringBuilder("<html><body>" + html(user == null ? "Nobody" : user) + " has signed up.<ul>");
			for (String entry : record) {
				page.append("<li>").append(html(entry)).append("</li>");
			}
			send(exchange, 200, "text/html", page.append("</ul></body></html>").toString());
			break;
		default:
			send(exchange, 404, "text/plain", "No such resource.");
		}
	}

	private static void record(HttpExchange exchange, List<String> record, String report) throws IOException {
		record.add(report);
		send(exchange, 200, "application/json", "{\"recorded\":" + record.size() + "}");
	}

	private static void decode(String encoded, String separator, Map<String, String> params) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split(separator)) {
			String[] nameAndValue = pair.trim().split("=", 2);
			params.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
					nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
		}
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
