/*
 * Runs the post-game screen. From the finished game's state and settings it builds a score
 * submission, submits scores, processes unlocks, and shows the album, the play-more view and a
 * three-card gallery of stats, artist buzz and leaderboard. onCreate has to keep its order,
 * because the track swap, game type, difficulty and submission all feed the views created
 * afterward. An interstitial ad is shown on each start, and stopping tells the score controller
 * the interstitial time is over. A notification resets the auto-scroll timer, and
 * manuallyChangePage flings the gallery on by one card, wrapping from the last card back to the
 * first.
 */
package com.zaldetia.taptapcore.frontend.postgame;

import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.burstly.lib.conveniencelayer.Burstly;
import com.burstly.lib.conveniencelayer.BurstlyInterstitial;
import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSTimer;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.tortelix.taptapcore.RootViewController;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.TTRSubmitScoreViewController;
import com.tortelix.ttr.TTRUnlockTreeManager;
import com.tortelix.ttr.widget.TTRAlbumView;
import com.tortelix.ttr.widget.TTRPlayMoreView;
import com.tortelix.ttr.widget.TTRPostGameStatsView;

import java.util.List;

public class TTRPostGameViewActivity extends Activity {

	public static final String EXTRA_GAME_STATE = "com.zaldetia.taptapcore.frontend.postgame.extra.EXTRA_GAME_STATE";
	public static final String EXTRA_GAME_SETTINGS = "com.zaldetia.taptapcore.frontend.postgame.EXTRA_GAME_SETTINGS";
	private NSTimer scrollingTimer;
	private Gallery gallery;
	private TTRSubmitScoreViewController submitScoreViewController;
	private NSDictionary gameState;
	private NSDictionary gameSettings;
	private NSDictionary scoreSubmission;
	private int difficulty;
	private RootViewController.TTRGameType gameType;
	private TTRTrack track;
	private BurstlyInterstitial m_interstitial;
	
	/**
	 * Lets only the first leaderboard card the gallery builds add the new score to the personal
	 * cache.
	 */
	private boolean isFirst = true;

	private class ScrollCardsViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final View view;
			
			// A new card view is built on every call and convertView is ignored, so a card the
			// gallery rebuilds shows current data. Position 0 is stats, 1 is the artist and any
			// other position is the leaderboard.
			if ( position == 0 )
			{
				view = new TTRPostGameStatsView(TTRPostGameViewActivity.this, track, gameSettings, gameState);
			}
			else if ( position == 1 )
			{
				view = new TTRArtistBuzzView(TTRPostGameViewActivity.this, track);
			}
			else
			{
				view = new TTRLeaderboardView(TTRPostGameViewActivity.this, isFirst, scoreSubmission, track, difficulty, gameType);
				isFirst = false;
			}
			
			view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			
			return view;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		
		// Both extras are required. The settings must hold "track", "level" and "kTTRGameType",
		// and the state a "game" entry with at least one player.
		gameState = (NSDictionary) getIntent().getSerializableExtra(TTRPostGameViewActivity.EXTRA_GAME_STATE);
		gameSettings = (NSDictionary) getIntent().getSerializableExtra(TTRPostGameViewActivity.EXTRA_GAME_SETTINGS);

		track = (TTRTrack) gameSettings.get("track");
		// The local database's copy of the track is preferred and stored back into the settings,
		// so every later consumer sees the same object.
		final TTRTrack replacementTrack = TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID(track.getUniqueID());
		if (replacementTrack != null) {
			track = replacementTrack;
			gameSettings.put("track", track);
		}
		
		gameType = RootViewController.TTRGameType.from( gameSettings.integerForKey("kTTRGameType") );
		
		NSUserDefaults.standardUserDefaults().setStringForKey(gameState.stringForKey("showLuaTutorial"), "showLuaTutorial");
		NSUserDefaults.standardUserDefaults().setBooleanForKey(gameState.booleanForKey("kTTRHasEverUsedAnItem"), "kTTRHasEverUsedAnItem");
		// Only the first player's results are submitted and shown.
		final List<NSDictionary> players = gameState.dictionaryForKey("game").arrayForKey("players");
		final NSDictionary p1 = players.get(0);

		difficulty = (Integer) gameSettings.get("level");

		// The leaderboard reads "score", "trackID" and "difficultyLevel" from this submission to
		// build its personal-board key and rank.
		scoreSubmission = NSDictionary.dictionaryWithObjectsAndKeys(p1.integerForKey("score"), "score", p1.integerForKey("bestStreak"), "bestStreak", p1.integerForKey("totalHit"),
				"totalHit", track.getUniqueID(), "trackID", difficulty, "difficultyLevel");
		
		submitScoreViewController = new TTRSubmitScoreViewController(track);
		submitScoreViewController.submitScores();
		
		final TTRUnlockTreeManager unlockTreeManager = new TTRUnlockTreeManager();
		unlockTreeManager.processCompletedGame(gameSettings, gameState);

		setContentView(R.layout.post_game_view);
		
		final TTRAlbumView albumView = (TTRAlbumView)findViewById(R.id.album_view);
		albumView.setTrack(track, p1.integerForKey("score"));
		
		final TTRPlayMoreView playMoreView = (TTRPlayMoreView)findViewById(R.id.play_more_view);
		playMoreView.setTrack(track);

		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ScrollCardsViewAdapter());
		
		// The observer is registered before resetTimer runs; onDestroy removes it.
		NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this, new Selector("resetTimer"), "kResetPostgameAutoScrollTimer", null);
		resetTimer(null);
		
		// Ad initialization failures are ignored so the screen still opens.
		try {
			Burstly.init(this, "BURSTLY_APP_ID");
		} catch (Exception e) {}
		
		final TTRAppDelegate applicationDelegate = TTRAppDelegate.sharedDelegate();
		
		// Without a zone for the "PostgameInt" group, the fixed default zone ID is used.
		String postgameZoneId = applicationDelegate.zoneIdForGroup("PostgameInt");
		if (postgameZoneId == null) {
			postgameZoneId = "BURSTLY_ZONE_ID";
		}
		m_interstitial = new BurstlyInterstitial(this, postgameZoneId, "PostgameInt", true);
		

	}

	@Override
	public String group() {
		return "PostGame";
	}
	
    @Override
    protected void onStart() {
		super.onStart();
		
		m_interstitial.showAd();
    }
    
    @Override
    protected void onStop() {
		super.onStop();
		
		submitScoreViewController.interstitialTimeIsOver();
    }
	
    @Override
    protected void onDestroy() {
		super.onDestroy();
				
    	if ( scrollingTimer != null )
		{
			scrollingTimer.invalidate();
			scrollingTimer = null;
		}

		NSNotificationCenter.defaultCenter().removeObserver(this);
    }
    
    
	@SelectorTarget
	public void resetTimer(Object object)
	{
		if ( scrollingTimer != null )
		{
			scrollingTimer.invalidate();
			scrollingTimer = null;
		}
	}
	
	@SelectorTarget
	public void scrollTheView(NSTimer timer)
	{
		manuallyChangePage(null);
	}
	
	/**
	 * Flings the gallery with the starting speed that, at the platform's scroll deceleration,
	 * should coast the wanted distance: v is the square root of 2 times deceleration times
	 * distance.
	 */
	public void manuallyChangePage(Object object)
	{
		// Pixels per inch, from the platform baseline of 160 dpi at density 1; density 2 gives
		// 320.
		final float ppi = (getResources().getDisplayMetrics().density * 160.0f);
		// gravity in inches per second squared
		final float deceleration = 386.0878f * ppi * ViewConfiguration.getScrollFriction();
		
		final float distance;
		final float direction;
		// On the last card the fling covers two card widths in the positive direction, back toward
		// the first of the three cards. Otherwise it covers one width in the negative direction,
		// on to the next card.
		if ( gallery.getSelectedItemPosition() == gallery.getCount()-1 )
		{
			distance = (float)(gallery.getWidth()*2);
			direction = 1.0f;
		}
		else
		{
			distance = (float)gallery.getWidth();
			direction = -1.0f;
		}
		final float velocity = direction * (float)Math.sqrt(2.0f * deceleration * distance);
		gallery.onFling(null, null, velocity, 0);
		
	}
	
}
