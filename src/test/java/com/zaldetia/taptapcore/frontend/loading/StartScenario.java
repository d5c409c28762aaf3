package com.zaldetia.taptapcore.frontend.loading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;

import java.io.File;

import org.junit.After;
import org.robolectric.shadows.ShadowWebView;

import stubhost.Host;
import stubserver.GameServer;

/**
 * A start of the program on its host, with the stand-in server. Each start scenario has a test
 * class of its own, since the program keeps process-wide state in static fields and each test
 * class runs in a new JVM.
 */
abstract class StartScenario {
	static final File DATA = new File("stubs/server/data");
	GameServer server;
	final Host host = new Host();

	void serve(File data) throws Exception {
		server = new GameServer(data).start();
	}

	@After
	public void stop() {
		host.finishAll();
		if (server != null)
			server.stop();
	}

	/** Runs until home shows, and gives the page its web view loaded. */
	String homePage() {
		Activity home = host.runUntil(TTRHomeViewActivity.class, 60000);
		assertTrue(String.valueOf(home), home instanceof TTRHomeViewActivity);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
		assertEquals("http://html.ttr4.invalid/localfiles/home/#home", page.baseUrl);
		return page.data;
	}
}
