/*
 * Clears the local person's per-game reward fields, sends the score, and applies the server's
 * reply when it arrives. interstitialTimeWindowOpen is opened by submitScores and closed by
 * interstitialTimeIsOver. Award popups appear only when the reply arrives while the window is
 * open, whereas candidates, the like count and the summary are applied in every case.
 */
package com.tortelix.ttr;

import com.dratefen.ios.foundation.NSDictionary;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.zaldetia.taptapcore.frontend.root.RootViewController;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.tortelix.taptapcore.TTRTrack;

import java.util.Collections;
import java.util.List;

/**
 * Submits scores to the server after a track has been played and handles
 * the server's reply.
 */
public class TTRSubmitScoreViewController {

	public static final String kTTRGameStatsHaveBeenUpdatedNotification = "kTTRGameStatsHaveBeenUpdatedNotification";

	private boolean interstitialTimeWindowOpen;
	private final TTRTrack track;

	public TTRSubmitScoreViewController(TTRTrack track) {
		super();
		
		this.track = track;
	}
	
	public void submitScores() {
		
		// The window opens on each submit, so a reply that arrives after interstitialTimeIsOver
		// shows no popups.
		interstitialTimeWindowOpen = true;
		CSPerson lp = CSPerson.localPerson();
		lp.setNewCoins(null);
		lp.setXpGained(null);
		lp.setTotalCoins(null);
		lp.setPointsNeededForNextLevel(null);
		lp.setCandidates(null);
		// The key "scoreSubmissionResult" pairs with setScoreSubmissionResult below, which
		// receives the reply.
		TTRConnection.connection().sendScoreReplyToAndKey(this, "scoreSubmissionResult");
	}
	
	public void interstitialTimeIsOver() {
		interstitialTimeWindowOpen = false;
	}
	
	@SelectorTarget
	public void setScoreSubmissionResult(NSDictionary replyDict) {
		if (replyDict == null) {
			// TODO: Handle error.
			return;
		}
		// Descends to content.response, and every later read comes from this inner dictionary.
		replyDict = replyDict.dictionaryForKey("content").dictionaryForKey("response");
		if (interstitialTimeWindowOpen) {
			// handle score awards
			Object awards = replyDict.objectForKey("awards");
			// awards may be a single dictionary or a list: a single one is wrapped so that
			// showPopupMessages always gets a list, and any other type is ignored.
			if (awards instanceof NSDictionary) {
				RootViewController.showPopupMessages(
						Collections.singletonList((NSDictionary) awards));
			} else if (awards instanceof List) {
				RootViewController.showPopupMessages((List) awards);
			}
		}
		List<NSDictionary> candidateUsers = replyDict.arrayForKey("candidates");
		if (candidateUsers != null)
			CSPerson.localPerson().setCandidates(candidateUsers);
		
		// This controller can be built with a null track, and in that case the like count is
		// skipped.
		if (track != null)
			track.setTotalLikes(replyDict.stringForKey("total_likers"));
		
		NSDictionary summaryDict = replyDict.dictionaryForKey("summary");
		if (summaryDict != null)
			CSPerson.localPerson().mergeValuesFromDictionary(summaryDict);
	}
	
}
