/*
 * Follows home page commands one after another and checks each effect. play_sound back and forward
 * play two different wipe sounds, read from the shared sound pool through reflection. tutorial
 * opens its screen. facebookconnect first offers sign-in, and once the controller's static
 * loggedIn flag is forced true it offers disconnect, whose negative button logs out.
 * clear_notifications sets the icon badge to zero, and the negative button of confirmfirstrun
 * closes every screen.
 */
package com.zaldetia.taptapcore.frontend.commonnonviews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.SoundPool;

import com.dratefen.ios.uikit.UIApplication;
import com.tortelix.taptapcore.TTRSoundPool;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.facebook.FacebookConnectController;
import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;
import com.zaldetia.taptapcore.frontend.settings.TutorialViewActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

/** The home page's own commands: sounds, the tutorial, sign-in, notifications, the first-run quit. */
@RunWith(RobolectricTestRunner.class)
public class AppCommandsTest extends StartScenario {
	@Test
	public void commandsPlaySoundsOpenTheTutorialAndShowTheirDialogs() throws Exception {
		startHome();
		// The pool is a private field, so it is read reflectively to get the Robolectric shadow
		// that records which resources were played.
		Field pool = TTRSoundPool.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(TTRSoundPool.getInstance()));
		follow("ttr4cmd://play_sound/back");
		assertTrue(sounds.wasResourcePlayed(R.raw.wipe_lr));
		// Back plays only wipe_lr, which is why the later forward check for wipe_rl means
		// something.
		assertFalse(sounds.wasResourcePlayed(R.raw.wipe_rl));
		follow("ttr4cmd://play_sound/forward");
		assertTrue(sounds.wasResourcePlayed(R.raw.wipe_rl));

		follow("ttr4cmd://tutorial");
		Activity tutorial = host.front();
		assertTrue(tutorial instanceof TutorialViewActivity);
		assertTrue(host.screen().contains("How to play"));
		host.back();
		assertTrue(host.front() instanceof TTRHomeViewActivity);

		follow("ttr4cmd://facebookconnect");
		assertEquals("Facebook", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Field loggedIn = FacebookConnectController.class.getDeclaredField("loggedIn");
		loggedIn.setAccessible(true);
		// The field is static, hence the null receiver; setting it makes the controller report
		// that it is signed in.
		loggedIn.set(null, true);
		Thread.sleep(1000);
		follow("ttr4cmd://facebookconnect");
		AlertDialog connected = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connected with Facebook", shadowOf(connected).getTitle());
		// The negative button disconnects, as the isLoggedIn check after it shows.
		connected.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.run(100);
		assertFalse(FacebookConnectController.controller().isLoggedIn());

		UIApplication.sharedApplication().setApplicationIconBadgeNumber(4);
		follow("ttr4cmd://clear_notifications");
		assertEquals(0, UIApplication.sharedApplication().applicationIconBadgeNumber());

		follow("ttr4cmd://confirmfirstrun");
		AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Verify Profile", shadowOf(verify).getTitle());
		assertTrue(String.valueOf(shadowOf(verify).getMessage()).contains("Quit Rhythm Game and verify"));
		verify.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.run(100);
		// No screens left shows that the negative button quits the program.
		assertEquals(0, host.screens());
	}
}
