/*
 * Stand-in for the push service's box office, which tells each device the push server to connect
 * to and the session key of that connection. It asks the box office at the setting
 * "airmail.boxOffice" (by default http://airmail.push.invalid/boxoffice), which answers
 * "host port key"; each server's failed connections are counted until one registers.
 */
package com.urbanairship.airmail;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BoxOfficeClient {
	public static String currentServer;
	private static final Map<String, Integer> failures = new HashMap<String, Integer>();

	/** The host and port of the server assigned to this device; its session key becomes UA.tut. */
	static synchronized String[] assign(String apid) throws IOException {
		URL boxOffice = new URL(System.getProperty("airmail.boxOffice", "http://airmail.push.invalid/boxoffice")
				+ "?apid=" + URLEncoder.encode(apid, "UTF-8"));
		String[] answer;
		try (InputStream in = boxOffice.openStream()) {
			answer = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split(" ");
		}
		if (answer.length != 3)
			throw new IOException("Box office answered: " + String.join(" ", answer));
		currentServer = answer[0] + ":" + answer[1];
		UA.tut = answer[2];
		return answer;
	}

	/** How many connections to the server failed since it last registered the device. */
	static synchronized int failed(String server) {
		Integer count = failures.get(server);
		failures.put(server, count == null ? 1 : count + 1);
		return failures.get(server);
	}

	public static synchronized void resetFailureCount(String server) {
		failures.remove(server);
	}
}
