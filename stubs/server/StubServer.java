/*
 * Stand-in for the app's backend and the outside services it calls, which can't be had here:
 * one HTTPS server on <ip>:443 that answers by Host header (see stubs/hosts), and the same over plain
 * HTTP on <ip>:80 for what the app fetches by http (open.weixin.qq.com). The backend keeps
 * its state in memory, seeded from the JSON files in stubs/server/seed/; each part of the API
 * registers its endpoints from its own file (Accounts, Messages, ...).
 *
 * Usage: java -cp <classes>:<gson.jar>:<zxing core.jar>:<zxing javase.jar> StubServer <ip> <keystore.jks> <seed dir>
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	public static final String BACKEND = "api.vendor.example";

	/** An endpoint: answers a request with JSON (or raw bytes through Req.raw). */
	public interface Endpoint {
		JsonElement handle(Req req) throws Exception;
	}

	private static final Map<String, Endpoint> routes = new HashMap<>();
	private static final Map<String, String> hostAliases = new HashMap<>();

	/** Registers an endpoint of the backend; path like "/api/login". */
	public static void route(String path, Endpoint endpoint) {
		route(BACKEND, path, endpoint);
	}

	public static void route(String host, String path, Endpoint endpoint) {
		routes.put(host + path, endpoint);
	}

	public static void main(String[] args) throws Exception {
		String ip = args[0];
		State.load(args[2]);
		hostAliases.put("api.app.example", BACKEND);
		Support.register();
		Accounts.register();
		Messages.register();
		CloudMaterials.register();
		WechatMaterials.register();
		Mass.register();
		Articles.register();
		Statistics.register();
		Wallet.register();

		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(args[1])) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.createContext("/", StubServer::dispatch);
		server.start();
		HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
		http.setExecutor(Executors.newFixedThreadPool(2));
		http.createContext("/", StubServer::dispatch);
		http.start();
		System.out.println("stub server listening on " + ip + ":443 and :80");
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? BACKEND : host.replaceAll(":\\d+$", "");
			host = hostAliases.getOrDefault(host, host);
			Req req = new Req(ex);
			Endpoint endpoint = routes.get(host + ex.getRequestURI().getPath());
			if (endpoint == null && BACKEND.equals(host) && req.path.startsWith("/files/")) {
				endpoint = routes.get(BACKEND + "/files/");
			}
			if (endpoint == null) {
				send(ex, 404, "application/json", Json.error(404, "no such endpoint: " + req.path).toString().getBytes("UTF-8"));
				return;
			}
			JsonElement answer;
			synchronized (State.class) {
				try {
					answer = endpoint.handle(req);
				} catch (Req.NotLoggedIn e) {
					answer = Json.error(401, "请先登录");
				}
			}
			if (req.rawBody != null) {
				send(ex, 200, req.rawType, req.rawBody);
			} else {
				send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			JsonObject err = Json.error(500, String.valueOf(e));
			send(ex, 500, "application/json", err.toString().getBytes("UTF-8"));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
