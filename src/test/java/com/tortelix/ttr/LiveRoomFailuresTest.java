/*
 * Launches the app and opens the online menu, declining location, so the login sends latitude 0.0.
 * It first joins a room that the stub reports closed, retries once and then leaves, which gives
 * two room_join calls. It then enters a room from another category and waits up to five minutes
 * for the dialog saying the track arrived late. After that dialog the room requests room_info once
 * and stays open with its loading label reading Downloading.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What goes wrong in the live rooms: joining a room that has closed tells the player, who may
 * try again or leave; a song that does not arrive before its start is skipped for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomFailuresTest extends StartScenario {
	@Test
	public void aClosedRoomIsToldAndALateSongIsSkipped() throws Exception {
		// A fixed checksum is served at the track's audio checksum path, set up before the app
		// launches.
		serve(dataWith("services.ttr4.invalid/tracks/9D8C7B6A-5F4E-4D3C-8B2A-1F0E9D8C7B6A/audio.m4c.md5", "0123456789abcdef0123456789abcdef"));
		host.launch();
		homePage();
		follow("ttr4cmd://onlinemenu");
		// The negative button declines location, so the login below sends 0.0 as latitude.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(host.runUntil(() -> list().getChildCount() == 5, 20000));
		assertEquals("0.0", server.calls("login").get(0).fields.get("latitude"));

		host.tap(list().getChildAt(2));
		host.tap(list().getChildAt(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Tortelix Live".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 5000));
		AlertDialog closed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This room has closed.", shadowOf(closed).getMessage());
		// The positive button retries the join, which makes a second room_join call; the negative
		// button of the next dialog leaves for the friends screen.
		closed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != closed, 5000));
		assertEquals(2, server.calls("room_join").size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.run(100);
		assertTrue(host.front() instanceof TTRLiveFriendsViewActivity);
		host.back();

		// Row 3 opens a category; its first room is tapped after 600 ms of run time.
		host.tap(list().getChildAt(3));
		host.run(600);
		host.tap(list().getChildAt(0));
		assertTrue(host.front() instanceof TTRLiveRoomViewActivity);
		// Up to 300 s are allowed for the late-download dialog to show.
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 300000));
		AlertDialog late = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The track did not finish downloading in time. This may be due to a slow Internet connection.", shadowOf(late).getMessage());
		assertTrue(host.runUntil(() -> server.calls("room_info").size() == 1, 5000));
		assertTrue(host.front() instanceof TTRLiveRoomViewActivity);
		assertEquals("Downloading", ((TextView) host.front().findViewById(R.id.loading)).getText().toString());
	}}
