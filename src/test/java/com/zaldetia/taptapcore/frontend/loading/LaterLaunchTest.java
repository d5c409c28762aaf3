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
import com.zaldetia.taptapcore.frontend.commonviews.TTLocalFileViewActivity;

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

/** Launches in a process that has already started up. */
@RunWith(RobolectricTestRunner.class)
public class LaterLaunchTest {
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
	public void laterLaunchesGoHomeOrWhereTheBounceIntentSays() throws Exception {
		serve(DATA);
		Intent bounce = new Intent(Application.instance(), TTLocalFileViewActivity.class)
				.putExtra("com.zaldetia.taptapcore.frontend.commonviews.extra.URL", "ttr4cmd://pages/home#home");
		Intent launcher = Application.instance().getPackageManager().getLaunchIntentForPackage(Application.instance().getPackageName());
		host.start(new Intent(launcher).putExtra(TTRLoadingActivity.EXTRA_BOUNCE_INTENT, bounce));
		assertTrue(host.front() instanceof TTLocalFileViewActivity);

		host.launch();
		host.runUntil(TTRHomeViewActivity.class, 15000);
		host.finishAll();
		Activity again = host.launch();
		assertTrue(again.isFinishing());
		assertTrue(host.front() instanceof TTRHomeViewActivity);
	}
}
