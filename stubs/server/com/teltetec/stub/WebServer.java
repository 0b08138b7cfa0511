// Stand-in for the app's web servers: the web API behind com.teltetec.net (SIP server list,
// free-call seconds, app-info reports) and the update server behind UpdateManager (version file
// and APK download). Listens on 127.0.0.1, port from -Dstub.web.port (default 8088).
package com.teltetec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GET /api?act=sipServers            → ["127.0.0.1"] (the address this server listens on)
 * GET /api?act=freeSeconds&phone=P   → {"seconds":N}; N is 0 unless credit(P, n) was called
 * GET /api?act=appInfo&...           → {} and the report's parameters are kept (reports())
 * GET /android/version.properties    → {"code":N,"url":".../android/android_sjt.apk"} on one line;
 *                                      N from -Dstub.version.code (default 1, the app's own)
 * GET /android/android_sjt.apk       → the file at -Dstub.apk (default stubs/web/android_sjt.apk)
 */
public class WebServer {
	private static final Map<String, Integer> SECONDS = new ConcurrentHashMap<>();
	private static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();

	private final HttpServer server;

	private WebServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api", this::api);
		server.createContext("/android/version.properties", this::version);
		server.createContext("/android/android_sjt.apk", this::apk);
		server.start();
	}

	public static WebServer start(int port) throws IOException {
		return new WebServer(port);
	}

	public static void main(String[] args) throws IOException {
		WebServer s = start(Integer.getInteger("stub.web.port", 8088));
		System.out.println("WebServer: -Dsjt.api=" + s.base() + "/api -Dsjt.version.url=" + s.base()
				+ "/android/version.properties");
	}

	/** Billing: adds free-call seconds to a phone number (tests only; no HTTP endpoint credits). */
	public static void credit(String phone, int seconds) {
		SECONDS.merge(phone, seconds, Integer::sum);
	}

	public static List<Map<String, String>> reports() {
		return REPORTS;
	}

	public String base() {
		return "http://" + host() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String host() {
		return server.getAddress().getAddress().getHostAddress();
	}

	private void api(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		String act = String.valueOf(q.get("act"));
		if (act.equals("sipServers")) {
			reply(ex, 200, ("[\"" + host() + "\"]").getBytes(StandardCharsets.UTF_8));
		} else if (act.equals("freeSeconds") && q.containsKey("phone")) {
			reply(ex, 200, ("{\"seconds\":" + SECONDS.getOrDefault(q.get("phone"), 0) + "}").getBytes(StandardCharsets.UTF_8));
		} else if (act.equals("appInfo")) {
			REPORTS.add(q);
			reply(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
		} else {
			reply(ex, 400, new byte[0]);
		}
	}

	private void version(HttpExchange ex) throws IOException {
		String line = "{\"code\":" + Integer.getInteger("stub.version.code", 1) + ",\"url\":\"" + base()
				+ "/android/android_sjt.apk\"}\n";
		reply(ex, 200, line.getBytes(StandardCharsets.UTF_8));
	}

	private void apk(HttpExchange ex) throws IOException {
		reply(ex, 200, Files.readAllBytes(Paths.get(System.getProperty("stub.apk", "stubs/web/android_sjt.apk"))));
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
