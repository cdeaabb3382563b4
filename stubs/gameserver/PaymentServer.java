/*
 * Stand-in for the game's payment server (the wallet's generateUrl and verifyUrl), which is not rebuilt
 * here: a small HTTP server on 127.0.0.1. /generate issues a new invoice for each call; /verify answers
 * {"inum":100} for an invoice that it issued and that is still unused, {"inum":101} otherwise.
 * Run: java -cp target/classes gameserver.PaymentServer PORT
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PaymentServer {
	private final HttpServer server;
	private final Set<String> unused = new HashSet<String>();
	private int invoices = 0;

	public PaymentServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/generate", exchange -> {
			synchronized (this) {
				String invoice = "INV" + (++invoices);
				unused.add(invoice);
				reply(exchange, invoice);
			}
		});
		server.createContext("/verify", exchange -> {
			String invoice = form(exchange).get("invoice");
			synchronized (this) {
				reply(exchange, unused.remove(invoice) ? "{\"inum\":100}" : "{\"inum\":101}");
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		PaymentServer server = new PaymentServer(Integer.parseInt(args[0]));
		System.out.println("generateUrl " + server.url("/generate") + "  verifyUrl " + server.url("/verify"));
	}
}
