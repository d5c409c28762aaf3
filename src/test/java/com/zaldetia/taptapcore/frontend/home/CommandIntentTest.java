package com.zaldetia.taptapcore.frontend.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.zaldetia.taptapcore.frontend.commonviews.TTLocalFileViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A ttr4cmd link from outside the program, while it runs. */
@RunWith(RobolectricTestRunner.class)
public class CommandIntentTest extends StartScenario {
	@Test
	public void viewIntentRunsTheCommandThroughTheCommandScreen() throws Exception {
		startHome();
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ttr4cmd://pages/store/#track")));
		host.run(500);
		assertEquals("store", ((TTLocalFileViewActivity) host.front()).pageIdentifier());
		assertEquals("http://html.ttr4.invalid/localfiles/store/#track", shadowOf(host.page()).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(2, host.screens());

		// A command that answers a page has none to answer from outside, and does nothing.
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ttr4cmd://me")));
		host.run(500);
		assertTrue(host.front() instanceof TTLocalFileViewActivity);
	}
}
