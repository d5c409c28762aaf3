package com.zaldetia.taptapcore.frontend.loading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratefen.android.Application;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;
import com.zaldetia.taptapcore.frontend.settings.TutorialViewActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubhost.Host;
import stubserver.GameServer;

/**
 * The program starts from its launcher. Each start scenario has a test class of its own, since
 * the program keeps process-wide state in static fields and each test class runs in a new JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static final File DATA = new File("stubs/server/data");
	private GameServer server;
	private final Host host = new Host();

	private GameServer serve(File data) throws Exception {
		server = new GameServer(data).start();
		return server;
	}

	@After
	public void stop() {
		host.finishAll();
		if (server != null)
			server.stop();
	}

	private String homePage() {
		Activity home = host.runUntil(TTRHomeViewActivity.class, 15000);
		assertTrue(String.valueOf(home), home instanceof TTRHomeViewActivity);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((android.webkit.WebView) home.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
		assertEquals("http://html.ttr4.invalid/localfiles/home/#home", page.baseUrl);
		return page.data;
	}

	@Test
	public void launcherShowsTipsThenHomeWithWhatTheServersGave() throws Exception {
		serve(DATA);
		Activity loading = host.launch();
		assertTrue(loading instanceof TTRLoadingActivity);
		host.run(1200);
		String tip = ((TextView) loading.findViewById(R.id.tip_text)).getText().toString();
		assertTrue(tip, Arrays.asList("Tip: tap each gem as it crosses the line.", "Tip: long streaks multiply your score.",
				"Tip: shake the device when a shake gem comes by.", "Tip: calibrate the audio in Options if taps feel late.").contains(tip));

		String page = homePage();
		assertTrue(page, page.contains("Updated from the server.") && page.contains("<h1>Rhythm Game</h1>"));
		assertTrue(loading.isFinishing());
		for (String method : new String[] {"get_ads", "bootup", "get_profile_and_networks_list", "authentic_user", "app_start"}) {
			assertEquals(method, 1, server.calls(method).size());
			assertTrue(method, server.calls(method).get(0).signed);
		}
		assertEquals("zone-fsgl", TTRAppDelegate.sharedDelegate().zoneIdForGroup("FSGL"));
		assertEquals("Featured tracks", TTRAppDelegate.sharedDelegate().featuredButton().stringForKey("title_middle"));
	}

	@Test
	public void withoutExternalStorageItAsksAndOkEnds() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity loading = host.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("External Storage Required", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertTrue(loading.isFinishing());
	}
}
