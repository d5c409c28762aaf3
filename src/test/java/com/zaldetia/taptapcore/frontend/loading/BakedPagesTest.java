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

/** A start with no pages on the server shows the baked ones. */
@RunWith(RobolectricTestRunner.class)
public class BakedPagesTest {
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

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles())
				copy(child, new File(to, child.getName()));
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	@Test
	public void bakedPagesShowWhenTheServerHasNone() throws Exception {
		Path data = Files.createTempDirectory("data");
		for (String name : new String[] {"keys.plist", "methods"})
			copy(new File(DATA, name), data.resolve(name).toFile());
		serve(data.toFile());
		host.launch();
		String page = homePage();
		assertTrue(page, page.contains("<h1>Rhythm Game</h1>") && !page.contains("Updated from the server."));
	}

}
