/*
 * Stand-in for the game's servers: the app endpoint, CoreSocial, the ad engine, analytics, the
 * local HTML pages, the reachability probe and the files they hand out. One JDK HTTP server
 * answers on this machine's ports 80 and 8088; the hosts file beside this folder points the
 * names the program uses at it.
 *
 * A POST is a backend call: its multipart fields are read, its api_sig is checked against the
 * secret of its api_key (data/keys.plist), and it is answered with the plist
 * {status, content}, content coming from data/methods/<method>.plist with ${field} replaced by
 * the request's field of that name (${Host} by the request's host). Analytics calls, on port
 * 8088, need no method file. A GET serves data/<host>/<path>, "index" for a path ending in "/".
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GameServer {
	public static final int ANALYTICS_PORT = 8088;

	/** One request as the server saw it. */
	public static class Request {
		public final String host;
		public final int port;
		public final String path;
		public final Map<String, String> fields;
		public final boolean signed;

		Request(String host, int port, String path, Map<String, String> fields, boolean signed) {
			this.host = host;
			this.port = port;
			this.path = path;
			this.fields = fields;
			this.signed = signed;
		}

		public String method() {
			return fields.get("method");
		}

		@Override
		public String toString() {
			return host + ":" + port + path + (fields.isEmpty() ? "" : " " + method() + (signed ? " (signed)" : " (BAD SIGNATURE)"));
		}
	}

	private final File data;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	public GameServer(File data) {
		this.data = data;
	}

	public GameServer start() throws IOException {
		for (int port : new int[] {80, ANALYTICS_PORT}) {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 50);
			server.createContext("/", this::handle);
			server.start();
			servers.add(server);
		}
		return this;
	}

	public void stop() {
		for (HttpServer server : servers)
			server.stop(0);
	}

	/** The backend calls received so far with this method name. */
	public List<Request> calls(String method) {
		List<Request> calls = new ArrayList<Request>();
		synchronized (requests) {
			for (Request r : requests)
				if (method.equals(r.method()))
					calls.add(r);
		}
		return calls;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			String hostName = host.replaceAll(":\\d+$", "");
			int port = exchange.getLocalAddress().getPort();
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod())) {
				Map<String, String> fields = readMultipart(exchange);
				boolean signed = checkSignature(fields, port, "http://" + host + path, path);
				requests.add(new Request(hostName, port, path, fields, signed));
				fields.put("Host", host);
				reply(exchange, 200, "application/xml", answer(fields, port, signed));
			} else {
				requests.add(new Request(hostName, port, path, new TreeMap<String, String>(), false));
				File file = new File(data, hostName + (path.endsWith("/") ? path + "index" : path));
				if (!file.getCanonicalPath().startsWith(data.getCanonicalPath()) || !file.isFile())
					reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				else
					reply(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
			}
		} finally {
			exchange.close();
		}
	}

	private byte[] answer(Map<String, String> fields, int port, boolean signed) throws IOException {
		String status = "<key>status</key><dict><key>code</key><integer>%d</integer><key>reason</key><string>%s</string></dict>";
		String body;
		File content = new File(data, "methods/" + fields.get("method") + ".plist");
		if (!signed) {
			body = String.format(status, 0, "Bad signature");
		} else if (content.isFile()) {
			body = String.format(status, 1, "OK") + "<key>content</key>" + fill(new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8), fields);
		} else if (port == ANALYTICS_PORT) {
			body = String.format(status, 1, "OK");
		} else {
			body = String.format(status, 0, "Unknown method");
		}
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + body + "</dict></plist>\n").getBytes(StandardCharsets.UTF_8);
	}

	private static String fill(String template, Map<String, String> fields) {
		Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(template);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String value = fields.getOrDefault(m.group(1), "");
			m.appendReplacement(out, Matcher.quoteReplacement(value.replace("&", "&amp;").replace("<", "&lt;")));
		}
		return m.appendTail(out).toString();
	}

	/**
	 * The client signs the sorted field=value pairs, file parts and api_sig left out, with
	 * HMAC-SHA1 keyed by the secret and "&". Analytics signs the pairs alone; the other calls put
	 * "POST" and the endpoint's path (with app_version) or whole URL (without) in front.
	 */
	private boolean checkSignature(Map<String, String> fields, int port, String url, String path) throws IOException {
		String secret = keys().get(fields.get("api_key"));
		String sent = fields.get("api_sig");
		if (secret == null || sent == null)
			return false;
		StringBuilder pairs = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (field.getKey().equals("api_sig") || field.getKey().startsWith("file:"))
				continue;
			pairs.append(pairs.length() == 0 ? "" : "&").append(field.getKey()).append('=')
					.append(encode(field.getValue().replace(" ", "+")));
		}
		String signed = port == ANALYTICS_PORT ? encode(pairs.toString())
				: "POST&" + encode(fields.containsKey("app_version") ? path : url) + "&" + encode(pairs.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((secret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = encode(Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))));
			return expected.equals(sent);
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private Map<String, String> keys() throws IOException {
		Map<String, String> keys = new TreeMap<String, String>();
		Matcher m = Pattern.compile("<key>([^<]*)</key>\\s*<string>([^<]*)</string>")
				.matcher(new String(Files.readAllBytes(new File(data, "keys.plist").toPath()), StandardCharsets.UTF_8));
		while (m.find())
			keys.put(m.group(1), m.group(2));
		return keys;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Fields by name, sorted; a file part is kept as "file:<name>". */
	private static Map<String, String> readMultipart(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new TreeMap<String, String>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (type == null || !type.contains("boundary="))
			return fields;
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		for (String part : body.split(Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename)?").matcher(part);
			if (headerEnd < 0 || !name.find())
				continue;
			String value = part.substring(headerEnd + 4);
			fields.put((name.group(2) != null ? "file:" : "") + name.group(1),
					value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String contentType(String name) {
		if (name.endsWith(".gif")) return "image/gif";
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".plist") || name.endsWith(".xml")) return "application/xml";
		if (name.endsWith(".json")) return "application/json";
		return "text/html";
	}
}
