/*
 * Stand-in for the game's servers: the app endpoint, CoreSocial, the ad engine, analytics, the
 * local HTML pages, the reachability probe and the files they hand out. One JDK HTTP server
 * answers on this machine's ports 80 and 8088; the hosts file beside this folder points the
 * names the program uses at it.
 *
 * A POST is a backend call: its multipart fields are read, its api_sig is checked against the
 * secret of its api_key (data/keys.plist), and it is answered with the plist
 * {status, content}, content coming from data/methods/<method>.plist with ${field} replaced by
 * the request's field of that name (${Host} by the request's host); a data/methods/<method>.json
 * answers the same way in JSON, as the promotion endpoint does. Analytics calls, on port
 * 8088, need no method file. A GET serves data/<host>/<path>, "index" for a path ending in "/".
 *
 * Scores, leaderboards and likes are answered from what the server was sent: scores_add keeps
 * each score on its track's board (seeded from data/scores, lines "track level score name"),
 * awards a new best for the device, and sums the player's points and coins from the profile that
 * data/methods/get_profile_and_networks_list.plist gives; get_leaderboard ranks the board;
 * likes_track counts likes.
 *
 * Tracks for download are folders data/<host>/tracks/<id>/: song.plist (the song's attributes),
 * its files, a folder served as a zip, audio.wav served encrypted for the asking device as
 * audio.m4c, and purchase.plist for a track that is only sold. get_track and get_batchedTracks
 * hand out the songs with their files' URLs and MD5 checksums (a <file>.md5 beside a file gives a
 * published checksum instead) and the device's decryption key; purchase_verify takes a receipt
 * that the market's key (keys.plist, "market") signed, and get_tracks_purchased lists the songs
 * the device bought.
 *
 * The push service's box office and server are PushServer's.
 *
 * bootup lists the kinds of notification of data/notifications, as each device last chose them
 * with notification_settings; save_notification (the device's push token) is taken as it comes.
 *
 * Each signed answer names the player it is for ("authenticated": the profile's username). The
 * live server keeps the devices logged in, their position and room: the rooms of data/live/rooms
 * start a song every so many seconds of the clock; the people of data/live/people are friends,
 * near the player (within 25 km) or not, and in rooms with the scores of their last round, which
 * give each room's scoreboard and latest winner. Challenges are kept with their recordings
 * (seeded from data/live/challenges) and served at /challenges/<hash>.plist.
 *
 * HTTPS (port 443, with the certificate of data/tls.p12, which the test JVM trusts) answers the
 * app endpoint, CoreSocial, the ad engine, their pages and the live endpoint as port 80 does, and
 * the check-in service: its sign-in page hands out a token by redirecting to the app's redirect
 * URI, and its API lists the token's check-ins, the venues of data/venues (lines "id name") and
 * takes a check-in.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
			return host + ":" + port + path + (method() == null ? "" : " " + method() + (signed ? " (signed)" : " (BAD SIGNATURE)"));
		}
	}

	/** One score on a track's board. */
	private static class Score {
		final String name;
		final String device;
		final int value;

		Score(String name, String device, int value) {
			this.name = name;
			this.device = device;
			this.value = value;
		}
	}

	private final File data;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final Map<String, List<Score>> boards = new TreeMap<String, List<Score>>();
	private final Map<String, int[]> totals = new TreeMap<String, int[]>();
	private final Map<String, Integer> likes = new TreeMap<String, Integer>();
	private final Map<String, java.util.Set<String>> purchases = new TreeMap<String, java.util.Set<String>>();
	private final Map<String, List<String>> checkins = new TreeMap<String, List<String>>();
	/** The devices logged in to the live rooms: their player, latitude, longitude and room ("" for none). */
	private final Map<String, String[]> online = new TreeMap<String, String[]>();
	/** The kinds of notification each device chose (name to 0 or 1). */
	private final Map<String, Map<String, String>> notifications = new TreeMap<String, Map<String, String>>();
	/** Challenges by hash: song, level, has_shakes, challenger, recording, then the messages sent back. */
	private final Map<String, List<String>> challenges = new TreeMap<String, List<String>>();
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private PushServer push;

	public GameServer(File data) {
		this.data = data;
	}

	public GameServer start() throws IOException {
		File seeds = new File(data, "scores");
		if (seeds.isFile())
			for (String line : Files.readAllLines(seeds.toPath(), StandardCharsets.UTF_8)) {
				String[] seed = line.trim().split("\\s+", 4);
				if (seed.length == 4)
					board(seed[0], seed[1]).add(new Score(seed[3], "", Integer.parseInt(seed[2])));
			}
		for (String[] seed : lines("live/challenges", 6))
			challenges.put(seed[0], new ArrayList<String>(Arrays.asList(seed[1], seed[2], seed[3], seed[4],
					new String(Files.readAllBytes(new File(data, seed[5]).toPath()), StandardCharsets.UTF_8))));
		push = new PushServer(keys().keySet()).start();
		for (int port : new int[] {80, ANALYTICS_PORT, 443}) {
			if (port == 443 && !new File(data, "tls.p12").isFile())
				continue;
			HttpServer server = port == 443 ? HttpsServer.create(new InetSocketAddress("localhost", port), 50)
					: HttpServer.create(new InetSocketAddress("localhost", port), 50);
			if (server instanceof HttpsServer)
				((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls()));
			server.createContext("/", this::handle);
			server.start();
			servers.add(server);
		}
		return this;
	}

	private SSLContext tls() throws IOException {
		try (FileInputStream in = new FileInputStream(new File(data, "tls.p12"))) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, "standin".toCharArray());
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, "standin".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public void stop() {
		for (HttpServer server : servers)
			server.stop(0);
		try {
			push.stop();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The game's push to a device, by the token it saved: its app shows the message and, if the
	 * player asks, runs the command URL. False if the device is not connected to the push server.
	 */
	public boolean push(String token, String message, String url) throws Exception {
		return push.push(token, "", message + "||" + url);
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
			if (hostName.endsWith("foursquare.com")) {
				checkIn(exchange, hostName, path);
			} else if ("POST".equals(exchange.getRequestMethod())) {
				Map<String, String> fields = readMultipart(exchange);
				boolean signed = checkSignature(fields, port, (port == 443 ? "https://" : "http://") + host + path, path);
				requests.add(new Request(hostName, port, path, fields, signed));
				fields.put("Host", host);
				File json = new File(data, "methods/" + fields.get("method") + ".json");
				if (signed && json.isFile())
					reply(exchange, 200, "application/json", ("{\"status\": {\"code\": 1, \"reason\": \"OK\"}, \"content\": "
							+ fill(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8), fields) + "}").getBytes(StandardCharsets.UTF_8));
				else
					reply(exchange, 200, "application/xml", answer(fields, port, signed));
			} else if (path.equals("/boxoffice")) {
				String apid = exchange.getRequestURI().getQuery().replace("apid=", "");
				requests.add(new Request(hostName, port, path, new TreeMap<String, String>(Map.of("apid", apid)), false));
				reply(exchange, 200, "text/plain", push.assign(apid).getBytes(StandardCharsets.UTF_8));
			} else {
				requests.add(new Request(hostName, port, path, new TreeMap<String, String>(), false));
				File file = new File(data, hostName + (path.endsWith("/") ? path + "index" : path));
				String query = exchange.getRequestURI().getQuery();
				byte[] track = path.startsWith("/tracks/") ? trackFile(file, query == null ? "" : query.replace("device=", "")) : null;
				List<String> challenge = path.startsWith("/challenges/") ? challenges.get(file.getName().replace(".plist", "")) : null;
				if (challenge != null)
					track = challenge.get(4).getBytes(StandardCharsets.UTF_8);
				if (!file.getCanonicalPath().startsWith(data.getCanonicalPath()) || (track == null && !file.isFile()))
					reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				else
					reply(exchange, 200, contentType(file.getName()), track != null ? track : Files.readAllBytes(file.toPath()));
			}
		} finally {
			exchange.close();
		}
	}

	/** The check-in service: its sign-in page, and its API's check-ins and venues. */
	private synchronized void checkIn(HttpExchange exchange, String host, String path) throws IOException {
		Map<String, String> query = new TreeMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
			if (pair.contains("="))
				query.put(pair.substring(0, pair.indexOf('=')), java.net.URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		requests.add(new Request(host, 443, path, query, false));
		String token = query.getOrDefault("oauth_token", "");
		if (path.equals("/oauth2/authenticate")) {
			token = "token-" + (checkins.size() + 1);
			checkins.put(token, new ArrayList<String>());
			exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "#access_token=" + token);
			exchange.sendResponseHeaders(302, -1);
			return;
		}
		if (!checkins.containsKey(token)) {
			reply(exchange, 401, "application/json", "{\"meta\": {\"code\": 401}}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> venues = new TreeMap<String, String>();
		for (String line : Files.readAllLines(new File(data, "venues").toPath(), StandardCharsets.UTF_8))
			if (line.trim().contains(" "))
				venues.put(line.trim().substring(0, line.trim().indexOf(' ')), line.trim().substring(line.trim().indexOf(' ') + 1));
		String response;
		if (path.equals("/v2/users/self/checkins")) {
			StringBuilder items = new StringBuilder();
			for (String venue : checkins.get(token))
				items.append(items.length() == 0 ? "" : ", ").append("{\"venue\": ").append(venue(venue, venues)).append("}");
			response = "{\"checkins\": {\"count\": " + checkins.get(token).size() + ", \"items\": [" + items + "]}}";
		} else if (path.equals("/v2/venues/search")) {
			StringBuilder list = new StringBuilder();
			for (String venue : venues.keySet())
				list.append(list.length() == 0 ? "" : ", ").append(venue(venue, venues));
			response = "{\"venues\": [" + list + "]}";
		} else if (path.equals("/v2/checkins/add") && venues.containsKey(query.get("venueId"))) {
			checkins.get(token).add(query.get("venueId"));
			response = "{\"checkin\": {\"id\": \"checkin-" + checkins.get(token).size() + "\", \"venue\": " + venue(query.get("venueId"), venues) + "}}";
		} else {
			reply(exchange, 404, "application/json", "{\"meta\": {\"code\": 404}}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		reply(exchange, 200, "application/json", ("{\"meta\": {\"code\": 200}, \"response\": " + response + "}").getBytes(StandardCharsets.UTF_8));
	}

	private static String venue(String id, Map<String, String> venues) {
		return "{\"id\": \"" + id + "\", \"name\": \"" + venues.get(id) + "\"}";
	}

	private byte[] answer(Map<String, String> fields, int port, boolean signed) throws IOException {
		String status = "<key>status</key><dict><key>code</key><integer>%d</integer><key>reason</key><string>%s</string></dict>";
		String body;
		File content = new File(data, "methods/" + fields.get("method") + ".plist");
		String computed = signed ? computed(fields) : null;
		if (!signed) {
			body = String.format(status, 0, "Bad signature");
		} else if (computed != null && computed.startsWith("!")) {
			body = String.format(status, 0, computed.substring(1));
		} else if (computed != null) {
			body = String.format(status, 1, "OK") + "<key>content</key>" + computed;
		} else if (content.isFile()) {
			body = String.format(status, 1, "OK") + "<key>content</key>" + fill(new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8), fields);
		} else if (port == ANALYTICS_PORT) {
			body = String.format(status, 1, "OK");
		} else {
			body = String.format(status, 0, "Unknown method");
		}
		String player = profileName();
		if (signed && port != ANALYTICS_PORT && !player.isEmpty())
			body += "<key>authenticated</key><string>" + player + "</string>";
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + body + "</dict></plist>\n").getBytes(StandardCharsets.UTF_8);
	}

	/** The content of a call answered from what the server was sent, or null for other calls. */
	private synchronized String computed(Map<String, String> fields) throws IOException {
		String device = fields.getOrDefault("token_info", "");
		switch (String.valueOf(fields.get("method"))) {
		case "scores_add":
			StringBuilder awards = new StringBuilder();
			String candidates = "", liked = "0";
			int[] total = totals.get(device);
			if (total == null)
				totals.put(device, total = new int[] {profile("points"), profile("total_coins"), 0, 0});
			total[2] = total[3] = 0;
			Matcher score = Pattern.compile("\\{[^{}]*\\}").matcher(fields.getOrDefault("scores", ""));
			while (score.find()) {
				String track = value(score.group(), "track_id"), level = value(score.group(), "level");
				int points = Integer.parseInt(value(score.group(), "score"));
				List<Score> board = board(track, level);
				int best = 0;
				StringBuilder others = new StringBuilder();
				for (Score s : board) {
					if (s.device.equals(device))
						best = Math.max(best, s.value);
					else if (others.indexOf(">" + s.name + "<") < 0)
						others.append("<dict><key>user_id</key><string>").append(s.name).append("</string><key>username</key><string>")
								.append(s.name).append("</string><key>avatar_thumb</key><string>http://").append(fields.get("Host"))
								.append("/avatars/").append(s.name).append(".png</string></dict>");
				}
				if (points > best && points > 0)
					awards.append("<dict><key>type</key><string>Level</string><key>html</key><string>&lt;p&gt;New best: ").append(points)
							.append(" points!&lt;/p&gt;&lt;a href=\"ttr4cmd://popupurl/dismiss\"&gt;OK&lt;/a&gt;</string></dict>");
				board.add(new Score(profileName(), device, points));
				total[2] += points / 10;
				total[3] += points / 1000;
				candidates = others.toString();
				liked = String.valueOf(likes.getOrDefault(track, 0));
			}
			total[0] += total[2];
			total[1] += total[3];
			int level = total[0] / 500 + 1;
			return "<dict><key>response</key><dict><key>awards</key><array>" + awards + "</array><key>candidates</key><array>" + candidates
					+ "</array><key>total_likers</key><string>" + liked + "</string><key>summary</key><dict>"
					+ "<key>points</key><integer>" + total[0] + "</integer><key>level</key><integer>" + level + "</integer>"
					+ "<key>xp_gained</key><integer>" + total[2] + "</integer><key>new_coins</key><integer>" + total[3] + "</integer>"
					+ "<key>total_coins</key><integer>" + total[1] + "</integer><key>next_level</key><integer>" + (level * 500 - total[0])
					+ "</integer><key>points_needed_for_current_level</key><integer>" + (level - 1) * 500
					+ "</integer><key>points_needed_for_next_level</key><integer>" + level * 500 + "</integer></dict></dict></dict>";
		case "get_leaderboard":
			List<Score> board = new ArrayList<Score>(board(fields.get("track_id"), fields.get("level")));
			board.sort((a, b) -> b.value - a.value);
			StringBuilder rows = new StringBuilder();
			int ranking = 0, mine = 0;
			for (int i = 0; i < board.size(); i++) {
				if (i < Integer.parseInt(fields.getOrDefault("count", "10")))
					rows.append("<dict><key>name</key><string>").append(board.get(i).name).append("</string><key>score</key><integer>")
							.append(board.get(i).value).append("</integer></dict>");
				if (ranking == 0 && board.get(i).device.equals(device)) {
					ranking = i + 1;
					mine = board.get(i).value;
				}
			}
			return "<dict><key>scores</key><array>" + rows + "</array><key>rank</key><dict><key>ranking</key><integer>" + ranking
					+ "</integer><key>score</key><integer>" + mine + "</integer></dict></dict>";
		case "get_track":
			File dir = track(fields.get("song_id"));
			if (dir == null)
				return "<dict/>";
			File forSale = new File(dir, "purchase.plist");
			if (forSale.isFile() && !purchases.getOrDefault(device, new TreeSet<String>()).contains(dir.getName()))
				return "<dict><key>purchase</key>" + dict(forSale) + "</dict>";
			return "<dict><key>song</key>" + song(dir, device, fields.get("Host")) + "</dict>";
		case "get_batchedTracks":
		case "get_tracks_purchased":
			StringBuilder songs = new StringBuilder();
			Iterable<String> ids = fields.get("method").equals("get_batchedTracks")
					? Arrays.asList(fields.getOrDefault("song_ids", "").split(",")) : purchases.getOrDefault(device, new TreeSet<String>());
			for (String id : ids)
				if (track(id) != null)
					songs.append(song(track(id), device, fields.get("Host")));
			return "<dict><key>songs</key><array>" + songs + "</array></dict>";
		case "purchase_verify":
			if (!sign(keys().get("market"), fields.getOrDefault("signedData", "")).equals(fields.get("signature")))
				return "!Receipt not verified";
			purchases.computeIfAbsent(device, key -> new TreeSet<String>()).add(fields.get("item_id"));
			return "<dict/>";
		case "likes_track":
			likes.merge(fields.get("track_id"), 1, Integer::sum);
			return "<dict><key>total_likers</key><string>" + likes.get(fields.get("track_id")) + "</string></dict>";
		case "bootup":
			String bootup = fill(dict(new File(data, "methods/bootup.plist")), fields);
			StringBuilder kinds = new StringBuilder();
			for (String[] kind : lines("notifications", 2))
				kinds.append("<dict><key>name</key><string>").append(kind[1]).append("</string><key>value</key><integer>")
						.append(notifications.getOrDefault(device, new TreeMap<String, String>()).getOrDefault(kind[1], kind[0]))
						.append("</integer></dict>");
			return bootup.substring(0, bootup.lastIndexOf("</dict>")) + "<key>settings</key><array>" + kinds + "</array></dict>";
		case "notification_settings":
			Map<String, String> chosen = notifications.computeIfAbsent(device, key -> new TreeMap<String, String>());
			for (int i = 0; fields.containsKey("name" + i); i++)
				chosen.put(fields.get("name" + i), fields.get("value" + i));
			return "<dict/>";
		case "login":
			online.put(device, new String[] {fields.getOrDefault("username", ""), fields.getOrDefault("latitude", "0"),
					fields.getOrDefault("longitude", "0"), ""});
			return "<dict><key>settings</key><dict><key>game_ping_interval</key><integer>15</integer><key>udp_ping_interval</key>"
					+ "<integer>5</integer><key>leaderboard_ping_interval</key><integer>5</integer></dict><key>rooms</key>" + rooms()
					+ "<key>people</key>" + people(online.get(device)) + "</dict>";
		case "room_list":
			return "<dict><key>rooms</key>" + rooms() + "</dict>";
		case "room_join":
			if (room(fields.get("room_id")) == null)
				return "!This room has closed.";
			online.computeIfAbsent(device, key -> new String[] {"", "0", "0", ""})[3] = fields.get("room_id");
			return roomInfo(device, fields.get("Host"));
		case "room_info":
			return roomInfo(device, fields.get("Host"));
		case "room_leave":
			if (online.containsKey(device))
				online.get(device)[3] = "";
			return "<dict/>";
		case "get_scores":
			return scoreboard(online.get(device), device);
		case "friends_get":
			StringBuilder friends = new StringBuilder();
			for (String[] person : lines("live/people", 10))
				if (person[3].equals("friend"))
					friends.append("<dict><key>user_id</key><string>").append(person[1]).append("</string><key>username</key><string>")
							.append(person[0]).append("</string><key>avatar</key><string>").append(avatar(person[0]))
							.append("</string><key>description</key><string>Level ").append(person[2]).append("</string></dict>");
			return "<dict><key>friends</key><array>" + friends + "</array></dict>";
		case "challenge_friend":
			String hash = hex(digest("MD5", (device + fields + System.nanoTime()).getBytes(StandardCharsets.UTF_8))).substring(0, 12);
			challenges.put(hash, new ArrayList<String>(Arrays.asList(fields.get("song_id"), fields.get("level"),
					fields.getOrDefault("has_shakes", "0"), profileName(), fields.getOrDefault("file:taps", ""))));
			return "<dict><key>challenge_hash</key><string>" + hash + "</string></dict>";
		case "send_challenge_to_users":
		case "accept_challenge":
		case "challenge_message":
			List<String> challenge = challenges.get(fields.get("challenge_hash"));
			if (challenge == null)
				return "!No such challenge";
			if (fields.get("method").equals("send_challenge_to_users"))
				return "<dict><key>sent</key><integer>" + fields.getOrDefault("user_ids", "").split(",").length + "</integer></dict>";
			if (fields.get("method").equals("challenge_message")) {
				challenge.add(fields.get("challenge_message"));
				return "<dict/>";
			}
			String[] challenger = person(challenge.get(3));
			return "<dict><key>song_id</key><string>" + challenge.get(0) + "</string><key>file</key><string>http://" + fields.get("Host")
					+ "/challenges/" + fields.get("challenge_hash") + ".plist</string><key>level</key><string>" + challenge.get(1)
					+ "</string><key>has_shakes</key><string>" + challenge.get(2) + "</string><key>challenger</key><dict><key>username</key><string>"
					+ challenge.get(3) + "</string><key>level</key><string>" + (challenger == null ? profile("level") : challenger[2])
					+ "</string><key>large_avatar_src</key><string>" + avatar(challenge.get(3)) + "</string><key>small_avatar_src</key><string>"
					+ avatar(challenge.get(3)) + "</string></dict></dict>";
		default:
			return null;
		}
	}

	/** The lines of a data file split into fields, with at least this many; "#" starts a comment line. */
	private List<String[]> lines(String name, int fieldCount) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		File file = new File(data, name);
		for (String line : file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>())
			if (!line.startsWith("#") && line.trim().split("\\s+", fieldCount).length == fieldCount)
				lines.add(line.trim().split("\\s+", fieldCount));
		return lines;
	}

	/**
	 * A room of data/live/rooms (category, id, player level, difficulty, seconds between songs, song,
	 * name), or null.
	 */
	private String[] room(String id) throws IOException {
		for (String[] room : lines("live/rooms", 7))
			if (room[1].equals(id))
				return room;
		return null;
	}

	/** A person of data/live/people (name, id, level, friend, latitude, longitude, room, score, percent, streak), or null. */
	private String[] person(String name) throws IOException {
		for (String[] person : lines("live/people", 10))
			if (person[0].equals(name))
				return person;
		return null;
	}

	private static String avatar(String name) {
		return "http://services.ttr4.invalid/avatars/" + name + ".png";
	}

	/** The people in a room: those data/live/people puts there, then the players who joined it. */
	private List<String[]> players(String room) throws IOException {
		List<String[]> players = new ArrayList<String[]>();
		for (String[] person : lines("live/people", 10))
			if (person[6].equals(room))
				players.add(person);
		for (String[] player : online.values())
			if (player[3].equals(room))
				players.add(new String[] {player[0], "", String.valueOf(profile("level")), "-", player[1], player[2], room, "0", "0", "0"});
		return players;
	}

	/** Seconds to the room's next song: songs start every so many seconds of the clock. */
	private static long countdown(String[] room) {
		long cycle = Long.parseLong(room[4]);
		return cycle - System.currentTimeMillis() / 1000 % cycle;
	}

	/** The room categories, in the order of data/live/rooms, each with its rooms. */
	private String rooms() throws IOException {
		StringBuilder out = new StringBuilder("<array>");
		String category = null;
		for (String[] room : lines("live/rooms", 7)) {
			if (!room[0].equals(category))
				out.append(category == null ? "" : "</array></dict>").append("<dict><key>name</key><string>").append(category = room[0])
						.append("</string><key>rooms</key><array>");
			Map<String, String> values = new TreeMap<String, String>();
			values.put("name", room[6]);
			values.put("level", room[2]);
			Matcher title = Pattern.compile("kTTRDownloadableItemTitleKey</key>\\s*<string>([^<]*)")
					.matcher(new String(Files.readAllBytes(new File(track(room[5]), "song.plist").toPath()), StandardCharsets.UTF_8));
			out.append("<dict><key>id</key><integer>").append(room[1]).append("</integer><key>name</key><string>").append(room[6])
					.append("</string><key>level</key><integer>").append(room[2]).append("</integer><key>player_count</key><integer>")
					.append(players(room[1]).size()).append("</integer><key>next_song_in_seconds</key><integer>").append(countdown(room))
					.append("</integer><key>next_song_name</key><string>").append(title.find() ? title.group(1) : "")
					.append("</string><key>room_rules</key><string>Level ").append(room[2]).append(" and up</string><key>locked_text</key><string>Reach level ")
					.append(room[2]).append(" to play here</string><key>purchase</key>")
					.append(fill(dict(new File(data, "live/purchase.plist")), values)).append("</dict>");
		}
		return out.append(category == null ? "" : "</array></dict>").append("</array>").toString();
	}

	/**
	 * The people the player may meet: friends, and those near the position the player logged in
	 * with (within 25 km), with their distance and the room each plays in.
	 */
	private String people(String[] player) throws IOException {
		StringBuilder out = new StringBuilder("<array>");
		double latitude = Double.parseDouble(player[1]), longitude = Double.parseDouble(player[2]);
		boolean located = latitude != 0 || longitude != 0;
		for (String[] person : lines("live/people", 10)) {
			double dLat = Math.toRadians(Double.parseDouble(person[4]) - latitude), dLon = Math.toRadians(Double.parseDouble(person[5]) - longitude);
			double a = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(Double.parseDouble(person[4]))) * Math.pow(Math.sin(dLon / 2), 2);
			double km = 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			String[] room = room(person[6]);
			out.append("<dict><key>username</key><string>").append(person[0]).append("</string><key>user_id</key><string>").append(person[1])
					.append("</string><key>avatar</key><string>").append(avatar(person[0])).append("</string><key>is_friend</key><integer>")
					.append(person[3].equals("friend") ? 1 : 0).append("</integer><key>is_nearby</key><integer>").append(located && km <= 25 ? 1 : 0)
					.append("</integer><key>distance</key><string>").append(located ? String.format(java.util.Locale.ROOT, "%.1f km", km) : "")
					.append("</string>").append(person[6].equals("-") ? "" : "<key>room_id</key><integer>" + person[6] + "</integer>")
					.append(room == null ? "" : "<key>room_name</key><string>" + room[6] + "</string>").append("</dict>");
		}
		return out.append("</array>").toString();
	}

	/** The round a player's room plays next: its song to fetch, its level and start, and who is in the room. */
	private String roomInfo(String device, String host) throws IOException {
		String[] room = online.containsKey(device) ? room(online.get(device)[3]) : null;
		if (room == null)
			return "!You are not in a room.";
		StringBuilder players = new StringBuilder();
		for (String[] person : players(room[1]))
			players.append("<dict><key>username</key><string>").append(person[0]).append("</string><key>avatar</key><string>")
					.append(avatar(person[0])).append("</string></dict>");
		long round = (System.currentTimeMillis() / 1000 + countdown(room)) / Long.parseLong(room[4]);
		return "<dict><key>next_song_in_seconds</key><integer>" + countdown(room) + "</integer><key>currentLevel</key><string>" + room[3]
				+ "</string><key>song_info</key>" + song(track(room[5]), device, "services.ttr4.invalid")
				+ "<key>roundToken</key><string>" + hex(digest("MD5", (room[1] + "/" + round).getBytes(StandardCharsets.UTF_8)))
				+ "</string><key>udpServer</key><string>" + host.replaceAll(":\\d+$", "") + "</string><key>udpPort</key><string>9000</string>"
				+ "<key>players</key><array>" + players + "</array></dict>";
	}

	/**
	 * The room's scoreboard: its players with their last round's score (friends with a badge), the
	 * winner of that round, and the player's own totals.
	 */
	private String scoreboard(String[] player, String device) throws IOException {
		if (player == null || room(player[3]) == null)
			return "!You are not in a room.";
		StringBuilder rows = new StringBuilder();
		String[] winner = null;
		for (String[] person : players(player[3])) {
			int score = Integer.parseInt(person[7]);
			if (score > 0 && (winner == null || score > Integer.parseInt(winner[7])))
				winner = person;
			rows.append("<dict><key>username</key><string>").append(person[0]).append("</string><key>user_id</key><string>").append(person[1])
					.append("</string><key>level</key><string>").append(person[2]).append("</string><key>score</key><integer>").append(score)
					.append("</integer><key>score_info</key><string>").append(score > 0 ? person[8] + "%" : "").append("</string><key>avatar</key><string>")
					.append(avatar(person[0])).append("</string><key>badge</key><string>")
					.append(person[3].equals("friend") ? "http://services.ttr4.invalid/badges/friend.png" : "").append("</string></dict>");
		}
		int[] total = totals.getOrDefault(device, new int[] {profile("points"), profile("total_coins")});
		String latest = winner == null ? "" : "<key>latest_winner</key><dict><key>name</key><string>" + winner[0] + "</string><key>score</key><string>"
				+ winner[7] + "</string><key>percent</key><string>" + winner[8] + "%</string><key>streak</key><string>" + winner[9]
				+ " in a row</string><key>experience</key><string>+" + Integer.parseInt(winner[7]) / 10 + " XP</string><key>coins</key><string>+"
				+ Integer.parseInt(winner[7]) / 1000 + " coins</string><key>avatar</key><string>" + avatar(winner[0]) + "</string></dict>";
		return "<dict><key>players</key><array>" + rows + "</array>" + latest + "<key>summary</key><dict><key>points</key><integer>" + total[0]
				+ "</integer><key>level</key><integer>" + (total[0] / 500 + 1) + "</integer><key>total_coins</key><integer>" + total[1]
				+ "</integer></dict></dict>";
	}

	/** The folder of the track with this id, or null. */
	private File track(String id) {
		File dir = new File(data, "services.ttr4.invalid/tracks/" + id);
		return id != null && id.matches("[\\w-]+") && new File(dir, "song.plist").isFile() ? dir : null;
	}

	/** A song as get_track gives it: its attributes, the device's key and its files to fetch. */
	private String song(File dir, String device, String host) throws IOException {
		String id = dir.getName(), base = "http://" + host + "/tracks/" + id + "/";
		StringBuilder commands = new StringBuilder();
		for (String name : new TreeSet<String>(Arrays.asList(dir.list()))) {
			if (name.endsWith(".plist") || name.endsWith(".md5"))
				continue;
			String served = name.equals("audio.wav") ? "audio.m4c" : new File(dir, name).isDirectory() ? name + ".zip" : name;
			File published = new File(dir, served + ".md5");
			String md5 = published.isFile() ? new String(Files.readAllBytes(published.toPath()), StandardCharsets.UTF_8).trim()
					: hex(digest("MD5", trackFile(new File(dir, served), device)));
			commands.append("<dict><key>kTTRDownloadableItemSourceURLKey</key><string>").append(base).append(served)
					.append(served.equals("audio.m4c") ? "?device=" + device : "").append("</string>")
					.append("<key>kTTRDownloadableItemPreferredFilenameKey</key><string>").append(name.equals("audio.wav") ? served : name)
					.append("</string><key>kTTRDownloadableItemCheckSumKey</key><string>").append(md5).append("</string></dict>");
		}
		String attributes = dict(new File(dir, "song.plist"));
		return attributes.substring(0, attributes.lastIndexOf("</dict>"))
				+ "<key>kTTRDownloadableItemUniqueIdentifierKey</key><string>" + id + "</string>"
				+ "<key>kTTRDownloadableItemIconURLStringKey</key><string>" + base + "artwork.png</string>"
				+ "<key>kTTRTrackDecryptionKey</key><data>" + Base64.getEncoder().encodeToString(key(id, device)) + "</data>"
				+ "<key>kTTRDownloadableItemCommandsKey</key><array>" + commands + "</array></dict>";
	}

	/**
	 * A track's file as served to a device: audio.m4c is its audio.wav XOR-ed with the device's
	 * 8-byte context; <folder>.zip is the folder zipped; null for any other name.
	 */
	private byte[] trackFile(File file, String device) throws IOException {
		File dir = file.getParentFile();
		if (file.getName().equals("audio.m4c")) {
			byte[] audio = Files.readAllBytes(new File(dir, "audio.wav").toPath());
			byte[] context = Arrays.copyOf(digest("MD5", (dir.getName() + "/" + device).getBytes(StandardCharsets.UTF_8)), 8);
			for (int i = 0; i < audio.length; i++)
				audio[i] ^= context[i % 8];
			return audio;
		}
		File folder = new File(dir, file.getName().replaceAll("\\.zip$", ""));
		if (!file.getName().endsWith(".zip") || !folder.isDirectory())
			return file.isFile() && !file.isDirectory() ? Files.readAllBytes(file.toPath()) : null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : new TreeSet<String>(Arrays.asList(folder.list()))) {
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(0);
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(new File(folder, name).toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * The device's 64-byte key of a track: XOR-ed with the MD5 of the device's id, as the game
	 * does, its first 8 bytes give the context that encrypted the audio.
	 */
	private static byte[] key(String id, String device) {
		byte[] context = digest("MD5", (id + "/" + device).getBytes(StandardCharsets.UTF_8));
		byte[] udid = digest("MD5", device.getBytes(StandardCharsets.UTF_8));
		byte[] filler = digest("SHA-256", id.getBytes(StandardCharsets.UTF_8));
		byte[] key = new byte[64];
		for (int i = 0; i < 64; i++)
			key[i] = (byte) ((i < 8 ? context[i] : filler[i % 32]) ^ udid[i % 16]);
		return key;
	}

	private static byte[] digest(String algorithm, byte[] bytes) {
		try {
			return MessageDigest.getInstance(algorithm).digest(bytes);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes)
			out.append(String.format("%02x", b));
		return out.toString();
	}

	/** The <dict> of a plist file. */
	private static String dict(File plist) throws IOException {
		String text = new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8);
		return text.substring(text.indexOf("<dict>"), text.lastIndexOf("</dict>") + "</dict>".length());
	}

	private List<Score> board(String track, String level) {
		return boards.computeIfAbsent(track + " " + level, key -> new ArrayList<Score>());
	}

	/** A JSON field's value in one score of scores_add. */
	private static String value(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	/** A number of the player's profile, as the profile data gives it. */
	private int profile(String key) throws IOException {
		Matcher m = Pattern.compile("<key>" + key + "</key>\\s*<string>(\\d+)</string>").matcher(profileData());
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	private String profileName() throws IOException {
		Matcher m = Pattern.compile("<key>username</key>\\s*<string>([^<]*)</string>").matcher(profileData());
		return m.find() ? m.group(1) : "";
	}

	private String profileData() throws IOException {
		return new String(Files.readAllBytes(new File(data, "methods/get_profile_and_networks_list.plist").toPath()), StandardCharsets.UTF_8);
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
		return encode(sign(secret + "&", signed)).equals(sent);
	}

	/** Base64 of the HMAC-SHA1 of the text under the key. */
	private static String sign(String key, String text) throws IOException {
		if (key == null)
			return "";
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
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
