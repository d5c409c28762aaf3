/*
 * Checks four commands from home by the intent each one starts rather than by the screen that
 * comes up: they must ask for the level select, online, settings and chat screens, and none of
 * them may show a dialog. An unsupported command raises an alert titled with its own URL.
 */
package com.zaldetia.taptapcore.frontend.commonnonviews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.tortelix.ttr.TTRChatViewActivity;
import com.tortelix.ttr.TTRPlayOnlineViewActivity;
import com.tortelix.ttr.TTRSettingsViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;
import com.zaldetia.taptapcore.frontend.pregame.TTRSelectLevelViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Commands that open the screens of the game, online play, settings and chat: each asks for the
 * right screen. An unknown command says so.
 */
@RunWith(RobolectricTestRunner.class)
public class LaterScreensTest extends StartScenario {
	@Test
	public void commandsAskForTheirScreensAndAnUnknownOneIsRefused() throws Exception {
		startHome();
		asks("ttr4cmd://oneplayergame", TTRSelectLevelViewActivity.class);
		asks("ttr4cmd://onlinemenu", TTRPlayOnlineViewActivity.class);
		asks("ttr4cmd://options", TTRSettingsViewActivity.class);
		asks("ttr4cmd://chat", TTRChatViewActivity.class);
		// No dialog at all, so none of the four commands was refused or warned about.
		assertNull(ShadowDialog.getLatestDialog());

		host.follow("ttr4cmd://nosuchcommand");
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ttr4cmd://nosuchcommand", shadowOf(refused).getTitle());
		assertEquals("This web page attempted to execute a command that is not supported.", shadowOf(refused).getMessage());
	}

	private void asks(String url, Class<?> screen) {
		host.follow(url);
		// getNextStartedActivity hands out started intents in order, so each call reads the one
		// this command started.
		Intent asked = shadowOf(host.application()).getNextStartedActivity();
		assertEquals(url, screen.getName(), asked.getComponent().getClassName());
	}
}
