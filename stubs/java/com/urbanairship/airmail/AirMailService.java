/*
 * Stand-in for the push service's background service. It keeps one connection to the push
 * server that the box office assigns: on first use it makes the device's push id and secret,
 * registers the apps that receive pushes, then hands each frame the server sends to Helium (keep
 * alives, registration answers, pushes). A restart closes the connection so that a new one
 * registers again; a lost connection is tried again after a pause that grows with each failure.
 */
package com.urbanairship.airmail;

import android.content.Context;

import com.urbanairship.Logger;
import com.urbanairship.util.Util;

import java.net.Socket;
import java.util.Date;
import java.util.UUID;

public class AirMailService {
	public static Date lastKeepAlive;
	private static Thread connection;
	private static Socket socket;

	public static synchronized void scheduleRestart(final Context context) {
		Util.close(socket);
		if (connection == null || !connection.isAlive()) {
			connection = new Thread(new Runnable() {
				public void run() {
					connect(context.getApplicationContext());
				}
			}, "AirMailService");
			connection.setDaemon(true);
			connection.start();
		}
	}

	private static void connect(Context context) {
		UAShared mixin = UAShared.getOrInit(context);
		if (mixin.pushId() == null)
			mixin.prefs().edit().putString("APID", UUID.randomUUID().toString()).putString("APSECRET", UUID.randomUUID().toString()).commit();
		while (true) {
			int failures = 0;
			try {
				String[] server = BoxOfficeClient.assign(mixin.pushId());
				Socket connected = new Socket(server[0], Integer.parseInt(server[1]));
				synchronized (AirMailService.class) {
					socket = connected;
				}
				Helium helium = new Helium(connected, context);
				helium.register();
				while (true)
					helium.readResponse();
			} catch (Exception e) {
				Logger.warn("Push connection ended.", e);
				if (BoxOfficeClient.currentServer != null)
					failures = BoxOfficeClient.failed(BoxOfficeClient.currentServer);
			}
			try {
				Thread.sleep(1000L * Math.min(failures, 30));
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
