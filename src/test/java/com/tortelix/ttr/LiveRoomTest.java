/*
 * Takes the online menu to a friend's room at a fixed location. It checks the friends and nearby
 * lists with their distances and avatars, then joins a room and checks its winner, ranked players,
 * song, timer and chat tab. It waits until the room's song starts the game, plays through, and
 * checks the rejoin and the room_leave sent on back. Row texts are gathered by the row helper,
 * which joins the four text views of a list row.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * From the online menu to a friend's room: the friends and nearby lists with avatars and
 * distances, the room with its latest winner, ranked players, the next song downloading and its
 * timer, the chat tab; at zero the online game; leaving the room.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LiveRoomTest extends StartScenario {
	@Test
	public void joinsAFriendsRoomAndItsSongStartsTheOnlineGame() throws Exception {
		// The location is set before startup, so the login and the distances below are measured
		// from it.
		host.locate(52.52, 13.405);
		startHome();
		follow("ttr4cmd://onlinemenu");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> list().getChildCount() == 5, 20000));

		host.tap(list().getChildAt(1));
		assertTrue(host.front() instanceof TTRLiveFriendsViewActivity);
		host.run(200);
		// Distances are shown in kilometres with one decimal.
		assertEquals("ace 0.0 km", row(0));
		assertEquals("rift 0.5 km", row(1));
		host.back();

		host.tap(list().getChildAt(2));
		// The nearby list's avatars load asynchronously; the wait ends when the first is a
		// 32-pixel-wide bitmap.
		assertTrue(host.runUntil(() -> icon(0).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon(0).getDrawable()).getBitmap().getWidth() == 32, 5000));
		assertEquals("ace 0.0 km", row(0));
		assertEquals("nova 877.5 km", row(1));
		assertEquals("jinx 6385.0 km", row(2));
		assertEquals(R.drawable.add_friend, shadowOf(icon(2).getDrawable()).getCreatedFromResId());
		host.tap(list().getChildAt(0));
		AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ace is playing online", shadowOf(join).getMessage());
		// Warmup starts a song every 20 s of the clock: join with time to show the countdown and fetch the song.
		while (20 - System.currentTimeMillis() / 1000 % 20 < 12)
			Thread.sleep(200);
		// The loop above joins only when at least 12 s remain before the next multiple of 20 s. At
		// second 45, 45 % 20 = 5 leaves 15 s, so it joins; at second 52, 12 leaves 8 s, so it
		// sleeps.
		join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertTrue(host.front() instanceof TTRLiveRoomViewActivity);

		// The room list has four rows, and rows 1 to 3 hold the players.
		assertTrue(host.runUntil(() -> list().getChildCount() == 4, 10000));
		assertEquals("ace", text(R.id.winner_name));
		assertEquals("4,200", text(R.id.winner_score));
		assertEquals("ace Level 7 4,200 96%", row(1));
		assertEquals("rift Level 9 3,100 88%", row(2));
		// A player without a score shows "-".
		assertEquals("player Level 3 -", row(3));
		// Only the first-ranked player's badge is visible.
		assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.badge).getVisibility());
		assertEquals(View.INVISIBLE, list().getChildAt(2).findViewById(R.id.badge).getVisibility());
		assertEquals("Night Shift", text(R.id.title));
		assertEquals("Delta Echo", text(R.id.artist));
		// The timer must show mm:ss under 30 s before the song is Ready.
		assertTrue(host.runUntil(() -> text(R.id.timer).matches("00:[0-2]\\d"), 30000));
		assertTrue(host.runUntil(() -> "Ready".equals(text(R.id.loading)), 20000));
		assertEquals("room_join", server.calls("room_join").get(0).method());

		// The room's second tab is chat; its URL carries the uid info and a fragment for the room,
		// with no sig parameter.
		host.tap(((android.view.ViewGroup) host.front().findViewById(R.id.tab_bar)).getChildAt(1));
		host.run(500);
		assertEquals("https://services.ttr4.invalid/tapplications/coresocial/v1/chat/?jQuery=1&d=" + com.dratefen.ios.uikit.UIDevice.currentDevice.getUidInfo()
				+ "&api_key=YOUR_API_KEY#/room/Warmup", shadowOf(host.page()).getLastLoadDataWithBaseURL().baseUrl);
		// Joining the game does not leave the room, so room_leave stays at zero.
		assertTrue(host.runUntil(() -> host.front() instanceof TTRGameActivity, 300000));
		assertEquals(0, server.calls("room_leave").size());
		// The game plays the live-cached track, and the cache info plist marks its download
		// finished.
		assertEquals("cache/liveCache/9D8C7B6A-5F4E-4D3C-8B2A-1F0E9D8C7B6A.track", ((com.tortelix.taptapcore.TTRTrack) ((TTRGameActivity) host.front()).getGameSettings().get("track")).getTrackRelativePath());
		NSDictionary cached = (NSDictionary) NSDictionary.dictionaryWithContentsOfFile(Application.instance().getInternalFilesDir()
				+ "/cache/liveCache/cacheInfo.plist").get("9D8C7B6A-5F4E-4D3C-8B2A-1F0E9D8C7B6A");
		assertEquals(Boolean.TRUE, cached.get("downloadfinished"));
		host.run(1000);
		AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
		if (tutorial != null && tutorial.isShowing())
			pressAndCountDown(AlertDialog.BUTTON_NEGATIVE);
		// After the game, the room comes back to the front and joins again, which makes a second
		// room_join call.
		assertTrue(host.runUntil(() -> host.front() instanceof TTRLiveRoomViewActivity, 60000));
		assertTrue(host.runUntil(() -> server.calls("room_join").size() == 2, 5000));

		// Back from the room sends one room_leave.
		host.back();
		assertTrue(host.runUntil(() -> server.calls("room_leave").size() == 1, 5000));
	}

	/**
	 * The icon view of a list row, found by its id.
	 */
	private ImageView icon(int row) {
		return (ImageView) list().getChildAt(row).findViewById(R.id.icon);
	}

	/**
	 * The text of a view on the screen in front, found by its id.
	 */
	private String text(int id) {
		return ((TextView) host.front().findViewById(id)).getText().toString();
	}

	/** The texts of a row of the list shown. */
	private String row(int row) {
		// The texts are joined with single spaces, and empty ones are skipped except
		// secondLineRight, whose separator trim() removes. "ace", "Level 7", "", "" becomes "ace
		// Level 7 " and then "ace Level 7".
		StringBuilder texts = new StringBuilder();
		for (int id : new int[] {R.id.firstLine, R.id.secondLine, R.id.firstLineRight, R.id.secondLineRight}) {
			CharSequence text = ((TextView) list().getChildAt(row).findViewById(id)).getText();
			if (text.length() > 0 || id == R.id.secondLineRight)
				texts.append(texts.length() == 0 ? "" : " ").append(text);
		}
		return texts.toString().trim();
	}
}
