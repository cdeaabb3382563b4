/*
 * Stand-in for Facebook's Graph API server (the sign-in service that PluginFacebook's login asks for the
 * user's id), which is not rebuilt here: a small HTTPS server on 127.0.0.1 with the key that the build makes
 * in target/graph.p12. addUser gives a new access token for a user; GET .../me with the access_token of a
 * user that it knows answers {"id":...}, anything else answers an OAuth error.
 * The SDK calls https://graph.<domain()> once FacebookSdk.setFacebookDomain(domain()) is set; stubs/hosts
 * names graph.facebook.test as this machine.
 */
package graphserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphServer {
	private static final char[] PASSWORD = "graph-stand-in".toCharArray();
	private final HttpsServer server;
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();

	public GraphServer() throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/graph.p12")) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			String user = users.get(query(exchange).getOrDefault("access_token", ""));
			if (exchange.getRequestURI().getPath().endsWith("/me") && user != null) {
				reply(exchange, 200, "{\"id\":\"" + user + "\"}");
			} else {
				reply(exchange, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
			}
		});
		server.start();
	}

	/** Gives a new access token for the user with this id. */
	public String addUser(String id) {
		String token = UUID.randomUUID().toString();
		users.put(token, id);
		return token;
	}

	public String domain() {
		return "facebook.test:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
