// Stand-in for the web shop that sells VIP codes (a billing service, which can't be had here):
// serves include/check.php and include/expire.php below any prefix, such as
// http://localhost:PORT/buyvip/. It starts with no paid code, so it answers unpaid.
package shop;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebShop {
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
	/** Paid codes not used yet, each with its days of VIP. */
	public final Map<String, Integer> paidCodes = new ConcurrentHashMap<>();
	/** Each player's VIP expiry, in milliseconds. */
	private final Map<String, Long> expiry = new ConcurrentHashMap<>();
	public final HttpServer server;

	public WebShop(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new WebShop(Integer.parseInt(args[0]));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		long now = System.currentTimeMillis();
		String reply;
		if (path.endsWith("/include/check.php")) {
			Integer days = paidCodes.remove(query.getOrDefault("code", ""));
			if (days != null) {
				expiry.put(query.getOrDefault("playername", ""), now + days * MILLIS_PER_DAY);
			}
			reply = days != null ? "Code ist korrekt" : "Code ist falsch";
		} else if (path.endsWith("/include/expire.php")) {
			Long expires = expiry.get(query.getOrDefault("player", ""));
			reply = expires != null && expires < now ? "VIP abgelaufen" : "VIP aktiv";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
