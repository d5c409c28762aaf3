/*
 * Starts the program with a ttr4cmd popup link instead of the launcher, runs until home shows,
 * then checks that the popup alert is showing and that bootup was called once. The link's path
 * holds the message and the title, joined by three underscores, with %20 for the space. The title
 * is the part after the underscores and the message the part before.
 */
package com.zaldetia.taptapcore.frontend.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A ttr4cmd link from outside starts the program, which then runs the command at home. */
@RunWith(RobolectricTestRunner.class)
public class ColdCommandTest extends StartScenario {
	@Test
	public void viewIntentOnAColdStartGoesThroughLoadingToHome() throws Exception {
		serve(DATA);
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ttr4cmd://popup/Welcome%20back___Hello")));
		homePage();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Hello", shadowOf(alert).getTitle());
		assertEquals("Welcome back", shadowOf(alert).getMessage());
		assertEquals(1, server.calls("bootup").size());
	}
}
