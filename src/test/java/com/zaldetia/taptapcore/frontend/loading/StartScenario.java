package com.zaldetia.taptapcore.frontend.loading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.TTRPopupMessageViewActivity;
import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubhost.Host;
import stubserver.GameServer;

/**
 * A start of the program on its host, with the stand-in server. Each start scenario has a test
 * class of its own, since the program keeps process-wide state in static fields and each test
 * class runs in a new JVM.
 */
public abstract class StartScenario {
	protected static final File DATA = new File("stubs/server/data");
	protected GameServer server;
	protected final Host host = new Host();

	protected void serve(File data) throws Exception {
		server = new GameServer(data).start();
	}

	@After
	public void stop() {
		host.finishAll();
		if (server != null)
			server.stop();
	}

	/** Runs until home shows, and gives the page its web view loaded. */
	protected String homePage() {
		Activity home = host.runUntil(TTRHomeViewActivity.class, 60000);
		assertTrue(String.valueOf(home), home instanceof TTRHomeViewActivity);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
		assertEquals("http://html.ttr4.invalid/localfiles/home/#home", page.baseUrl);
		return page.data;
	}

	/** Starts the program from its launcher with the server's data, and runs until home shows. */
	protected void startHome() throws Exception {
		serve(DATA);
		host.launch();
		homePage();
	}

	/** The user follows a link on the page shown, and the program gets time to answer. */
	protected void follow(String url) {
		host.follow(url);
		host.run(500);
	}

	/** The row at this position of the settings list in front, scrolled into view. */
	protected View settingsRow(int position) {
		ListView list = (ListView) host.front().findViewById(android.R.id.list);
		list.setSelection(position);
		host.run(100);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Waits for the award card that a finished game brings, and dismisses it. */
	protected void dismissAward() {
		assertTrue(host.runUntil(TTRPopupMessageViewActivity.class, 20000) instanceof TTRPopupMessageViewActivity);
		follow("ttr4cmd://popupurl/dismiss");
	}

	/** The list of the screen in front. */
	protected ListView list() {
		return (ListView) host.front().findViewById(R.id.list);
	}

	/** The last script the program ran in the page shown. */
	protected String lastScript() {
		return shadowOf(host.page()).getLastLoadedUrl();
	}

	/**
	 * Presses this button of the alert shown, then lets the game's 3-2-1 countdown that follows
	 * run out: it counts real seconds.
	 */
	protected void pressAndCountDown(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		countDown();
	}

	/**
	 * From the home page: Play, the track of this row of the list, the level's button, the
	 * engine's tutorial alert when it shows, then this many taps while the song plays.
	 */
	protected void play(int row, int levelButton, int taps) {
		follow("ttr4cmd://oneplayergame");
		host.tap(((ListView) host.front().findViewById(R.id.list)).getChildAt(row));
		host.tap(host.front().findViewById(levelButton).findViewById(R.id.difficulty_select_button));
		host.run(1000);
		AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
		if (tutorial != null && tutorial.isShowing())
			pressAndCountDown(AlertDialog.BUTTON_NEGATIVE);
		for (int i = 0; i < taps; i++) {
			host.tap(240, 400);
			host.run(300);
		}
	}

	/** Lets the game's 3-2-1 countdown run out. */
	protected void countDown() {
		assertTrue("countdown", host.runUntil(() -> {
			Dialog shown = ShadowDialog.getLatestDialog();
			return shown != null && !(shown instanceof AlertDialog) && !shown.isShowing();
		}, 120000));
	}

	/** A copy of the server's data with these files (path, then content) put in or replaced. */
	protected static File dataWith(String... files) throws Exception {
		Path data = Files.createTempDirectory("data");
		copy(DATA, data.toFile());
		for (int i = 0; i < files.length; i += 2)
			Files.write(data.resolve(files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
		return data.toFile();
	}

	protected static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles())
				copy(child, new File(to, child.getName()));
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}
}
