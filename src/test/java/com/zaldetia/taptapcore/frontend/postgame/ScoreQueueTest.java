/*
 * Stops the stub server during a game so that its score submission fails and is kept in the
 * connection's queue. It then serves again and replays through the retry button. Finally it checks
 * that the first scores_add post carries both games' scores and leaves the queue empty.
 */
package com.zaldetia.taptapcore.frontend.postgame;

import static org.junit.Assert.*;

import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;
import com.zaldetia.taptapcore.network.TTRConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A score the server did not take stays queued and goes with the next game's. */
@RunWith(RobolectricTestRunner.class)
public class ScoreQueueTest extends StartScenario {
	@Test
	public void aScoreThatFailedToSendGoesWithTheNextOne() throws Exception {
		startHome();
		play(4, R.id.medium_button, 10);
		server.stop();
		assertTrue(host.runUntil(TTRPostGameViewActivity.class, 20000) instanceof TTRPostGameViewActivity);
		host.run(2000);
		// The one failed submission is held rather than dropped.
		assertEquals(1, TTRConnection.connection().queuedScoreSubmissions().size());

		serve(DATA);
		host.tap(host.front().findViewById(R.id.retry_button));
		host.run(1000);
		for (int i = 0; i < 4; i++) {
			host.tap(240, 400);
			host.run(300);
		}
		assertTrue(host.runUntil(() -> !server.calls("scores_add").isEmpty(), 20000));
		host.run(1000);
		String scores = server.calls("scores_add").get(0).fields.get("scores");
		// The message argument prints the whole scores field if either score is missing.
		assertTrue(scores, scores.contains("\"score\":2000") && scores.contains("\"score\":800"));
		assertEquals(0, TTRConnection.connection().queuedScoreSubmissions().size());
	}
}
