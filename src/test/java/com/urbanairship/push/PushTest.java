package com.urbanairship.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dratefen.ios.foundation.NSUserDefaults;
import com.urbanairship.airmail.Relier;
import com.zaldetia.taptapcore.frontend.commonviews.TTLocalFileViewActivity;
import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;
import com.zaldetia.taptapcore.frontend.loading.TTRLoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Pushes: the program registers with the push service; a push is dropped while notifications are
 * off; turning them on sends the token to the game server, and a push then shows as a dialog
 * whose View runs its command, or, while the program is not in front, as a notification that
 * opens the program at that command.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends StartScenario {
	private static final String STORE = "ttr4cmd://pages/store/#featured";

	@Test
	public void pushesShowAsDialogOrNotificationOnlyWhileNotificationsAreOn() throws Exception {
		startHome();
		assertTrue(host.runUntil(() -> NSUserDefaults.standardUserDefaults().stringForKey("prefs_device_token") != null, 20000));
		String device = NSUserDefaults.standardUserDefaults().stringForKey("prefs_device_token");
		NotificationManager notifications = (NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE);

		assertTrue(server.push(device, "New tracks are in", STORE));
		host.run(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		follow("ttr4cmd://options");
		tap(10);
		tap(0);
		host.back();
		assertTrue(host.runUntil(() -> server.calls("save_notification").size() == 1, 5000));
		String token = server.calls("save_notification").get(0).fields.get("device_token");
		assertEquals(device, token);
		host.back();
		// A push without a payload is dropped.
		host.application().sendBroadcast(new Intent(Relier.ACCEPT_PUSH()).setClass(host.application(), IntentReceiver.class).putExtra("message", "Hi"));
		host.run(100);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(server.push(token, "New tracks are in", STORE));
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New tracks are in", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(500);
		assertTrue(host.front() instanceof TTLocalFileViewActivity);
		host.back();

		follow("ttr4cmd://externalurl/http://www.example.com/");
		assertTrue(server.push(token, "Your friend beat your score", STORE));
		assertTrue(host.runUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1, 5000));
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Your friend beat your score", shadowOf(shown).getContentText());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(TTRLoadingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(STORE, open.getDataString());
		host.start(open);
		assertTrue(host.runUntil(TTLocalFileViewActivity.class, 20000) instanceof TTLocalFileViewActivity);
	}

	/** Taps the row at this position of the settings list in front. */
	private void tap(int position) {
		host.tap(settingsRow(position));
		host.run(100);
	}
}
