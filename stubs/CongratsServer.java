// Stand-in for the Congrats REST endpoint of a Jira server, which can't be had here.
// It serves only what SyncMain calls: POST /rest/congrats/1.0/fields/{fieldId}/value.json
// Start: java stubs/CongratsServer.java PORT USERNAME PASSWORD (listens on 127.0.0.1)

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CongratsServer {

	private static final Pattern PATH = Pattern
			.compile("/rest/congrats/1\\.0/fields/([^/]+)/value\\.json");

	private static final Map<String, String> birthdays = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		String auth = "Basic " + Base64.getEncoder().encodeToString(
				(args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(handle(exchange, auth), -1);
			exchange.close();
		});
		server.start();
		System.out.println("Congrats stand-in on http://127.0.0.1:" + args[0]);
	}

	private static int handle(HttpExchange exchange, String auth)
			throws IOException {
		Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
		if (!matcher.matches() || !"POST".equals(exchange.getRequestMethod())) {
			return 404;
		}
		if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			return 401;
		}
		Map<String, String> form = parseForm(exchange.getRequestBody());
		String username = form.get("username");
		String date = form.get("date");
		if (username == null || username.trim().isEmpty() || date == null) {
			return 400;
		}
		try {
			LocalDate.parse(date);
		} catch (DateTimeParseException e) {
			return 400;
		}
		String fieldId = matcher.group(1);
		birthdays.put(fieldId + "/" + username, date);
		System.out.println("field " + fieldId + ": " + username + " " + date);
		return 200;
	}

	private static Map<String, String> parseForm(InputStream in)
			throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8)
				.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(URLDecoder.decode(parts[0], "UTF-8"),
						URLDecoder.decode(parts[1], "UTF-8"));
			}
		}
		return form;
	}
}
