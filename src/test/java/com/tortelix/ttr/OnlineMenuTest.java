/*
 * Opens the online menu with a fixed location and answers the location question, then checks the
 * five menu rows and the signed login that carries the position and username. It opens a category
 * to check its rooms' countdowns, then opens a second category whose room is locked and offers the
 * purchase. It backs out until room_leave is sent. On a second visit it logs in again without
 * asking about location, shown by a latest dialog that differs from the first question.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.GameServer;

/**
 * Play online from home: the location question, asked once; the login with the device's
 * position; the menu of chat, nearby players, friends and room categories; a category's rooms
 * with their countdowns, and a locked room that offers the purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineMenuTest extends StartScenario {
	@Test
	public void logsInWhereTheDeviceIsAndListsRoomsWithCountdownsAndLocks() throws Exception {
		host.locate(52.52, 13.405);
		startHome();
		follow("ttr4cmd://onlinemenu");
		assertTrue(host.front() instanceof TTRPlayOnlineViewActivity);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enable location features?", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> rows().size() == 5, 20000));
		// The friends and nearby counts appear in parentheses after the row names.
		assertEquals("[Chat, Nearby (2), Friends (3), Easy, Hard]", rows().toString());
		assertEquals("2 rooms", line(3, R.id.secondLine));
		GameServer.Request login = server.calls("login").get(0);
		// The login must be signed and carry the located coordinates as decimal strings.
		assertTrue(login.toString(), login.signed);
		assertEquals("52.52", login.fields.get("latitude"));
		assertEquals("13.405", login.fields.get("longitude"));
		assertEquals("player", login.fields.get("username"));

		host.tap(list().getChildAt(3));
		assertTrue(host.front() instanceof TTRLiveRoomCategoryListViewActivity);
		host.run(600);
		assertEquals("[Warmup (2), Glass Lounge (0)]", rows().toString());
		String countdown = line(0, R.id.secondLine);
		// A room shows either "Starts in 00:ss" under 30 s or "Playing now"; the text must change
		// within 5 s, showing it is updated live.
		assertTrue(countdown, countdown.matches("(Starts in 00:[0-2]\\d|Playing now), Level 1 and up"));
		assertTrue(host.runUntil(() -> !line(0, R.id.secondLine).equals(countdown), 5000));
		assertEquals(View.INVISIBLE, list().getChildAt(0).findViewById(R.id.badge).getVisibility());
		host.back();

		host.tap(list().getChildAt(4));
		host.run(600);
		assertEquals("[Night Owls (0)]", rows().toString());
		// The locked room shows its level requirement, and its badge is visible.
		assertEquals("Reach level 5 to play here", line(0, R.id.secondLine));
		assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.badge).getVisibility());
		host.tap(list().getChildAt(0));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Locked room", shadowOf(offer).getTitle());
		assertEquals("Night Owls is for players of level 5 and up. Level up faster with the tracks of the store.", shadowOf(offer).getMessage());
		// The offer is a dialog, so the category list stays in front.
		assertTrue(host.front() instanceof TTRLiveRoomCategoryListViewActivity);
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.back();
		host.back();
		// Leaving the menu sends one room_leave.
		assertTrue(host.runUntil(() -> server.calls("room_leave").size() == 1, 5000));

		follow("ttr4cmd://onlinemenu");
		assertTrue(host.runUntil(() -> server.calls("login").size() == 2, 5000));
		// The question is asked once, so the second visit raises no new location dialog.
		assertNotSame(ask, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * The first-line text of each row in the shown list, in order.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getChildCount(); i++)
			rows.add(line(i, R.id.firstLine));
		return rows;
	}

	/**
	 * The text of one view in a row of the shown list.
	 */
	private String line(int row, int id) {
		return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
	}
}
