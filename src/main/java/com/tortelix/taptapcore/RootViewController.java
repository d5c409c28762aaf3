/*
 * Opens the app's screens by building Android intents for the post-game view, a live room, popup
 * messages and the game itself. Each game entry point fills a settings dictionary (tap speed,
 * theme flag, track, level, player count, game type ordinal, shake flag). It then passes the
 * dictionary to startGameInternal, which logs a game_start analytics event and starts
 * TTRGameActivity. createStartGameInternalIntent adds quality and preference values and keeps the
 * dictionary in lastGameSettings, so restartGame can replay it. One shared instance is reached
 * through getInstance.
 */
package com.tortelix.taptapcore;

import android.content.Intent;

import com.zalmevia.analytics.DMOAnalytics;
import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.loading.TTRLoadingActivity;
import com.zaldetia.taptapcore.frontend.postgame.TTRPostGameViewActivity;
import com.tortelix.ttr.AudioCalibration;
import com.tortelix.ttr.TTRGameActivity;
import com.tortelix.ttr.TTRLiveRoomViewActivity;
import com.tortelix.ttr.TTRPopupMessageViewActivity;
import com.tortelix.ttr.widget.SeekBarPreference;

import java.io.Serializable;
import java.util.List;

public class RootViewController
{
	/**
	 * Lazily created on the first getInstance call; every later call returns that same instance.
	 */
	static private RootViewController controller = null;
	static public RootViewController getInstance()
	{
		if (controller == null)
			controller = new RootViewController();
		return controller;
	}

	/**
	 * Settings of the most recently built game intent, stored by createStartGameInternalIntent and
	 * replayed by restartGame; null until a game intent has been built, and then restartGame
	 * starts nothing.
	 */
	private NSDictionary lastGameSettings = null;

	protected RootViewController()
	{
	}

	static public enum TTRGameType
	{
		kNormalGameType,
	 	kQuickGameType,
	 	kMultiplayerGameType,
	 	kArcadeGameType;

        /**
         * Inverse of ordinal(): for example 2 gives kMultiplayerGameType, which is how the int
         * stored under kTTRGameType maps back to a constant; any value outside 0 to 3 throws
         * IllegalStateException.
         */
        public static TTRGameType from(int i) {
            for (int a=0; a < TTRGameType.values().length; ++a) {
                if (TTRGameType.values()[a].ordinal() == i)
                    return TTRGameType.values()[a];
            }
            throw new IllegalStateException("Unrecognized TTRGameType: " + i);
        }
	}

	public void postGameView(NSDictionary gameState, NSDictionary gameSettings)
	{
		Intent intent = new Intent(Application.instance(), TTRPostGameViewActivity.class);
		// The new-task flag is needed because the activity is started from the application context
		// rather than from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.zaldetia.taptapcore.frontend.postgame.extra.EXTRA_GAME_STATE", gameState);
		intent.putExtra("com.zaldetia.taptapcore.frontend.postgame.EXTRA_GAME_SETTINGS", gameSettings);
		Application.instance().startActivity(intent);
	}
	
	public void liveRoomView(Serializable room)
	{
		Intent intent = new Intent(Application.instance(), TTRLiveRoomViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.tortelix.ttr.extra.EXTRA_ROOM", room);
		Application.instance().startActivity(intent);
	}
	
	public void showPopupMessages(List<NSDictionary> messages)
	{
		// A null or empty list starts nothing. This intent is started from the current Activity,
		// so it carries no new-task flag.
		if (messages == null || messages.size() == 0)
		    return;

		Intent intent = new Intent(Application.instance(), TTRPopupMessageViewActivity.class);
		intent.putExtra("com.tortelix.ttr.extras.EXTRA_MESSAGES", (Serializable)messages);
		Activity.current().startActivity(intent);
	}
	
	public void startCalibrationGame()
	{
		// Clears the stored audio offset (mode None, 0 ms) before the calibration game is
		// launched.
		AudioCalibration.setAudioOffsetMS(AudioCalibration.AudioCalibrationMode.None, 0);
        // A fixed unique ID, looked up first in the track list and then in the tutorials.
        TTRTrack track = TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID("13E040AF-2F72-4315-B798-680F3761C756");
        NSDictionary gameSettings = new NSDictionary();
        // The isCalibration flag travels in the settings handed to the game activity, which runs
        // at level 1 with one player.
        gameSettings.put("isCalibration", true);
        startGame(track, 1, 1, TTRGameType.kNormalGameType, gameSettings);
	}
	
	public void startOnePlayerGame(TTRTrack track, int level)
	{
		NSDictionary gameSettings = new NSDictionary();
		// An unset tapper speed defaults to 5; SeekBarPreference.convertValue turns the stored
		// step into the float saved as TTRTapSpeed.
		Integer savedSpeed = NSUserDefaults.standardUserDefaults().integerForKey("prefs_tapper_speed");
		int tapperSpeed = (savedSpeed == null) ? 5 : savedSpeed;
		float tapSpeed = SeekBarPreference.convertValue(tapperSpeed);
		gameSettings.setObjectForKey(tapSpeed, "TTRTapSpeed");
		startGame(track, level, 1, TTRGameType.kNormalGameType, gameSettings);
    }
		
	/**
	 * Builds the same settings as startOnePlayerGame, but the caller chooses the game type.
	 */
	public void startGame(TTRGameType gameType, TTRTrack track, int level)
	{
		NSDictionary gameSettings = new NSDictionary();
		Integer savedSpeed = NSUserDefaults.standardUserDefaults().integerForKey("prefs_tapper_speed");
		int tapperSpeed = (savedSpeed == null) ? 5 : savedSpeed;
		float tapSpeed = SeekBarPreference.convertValue(tapperSpeed);
		gameSettings.setObjectForKey(tapSpeed, "TTRTapSpeed");
		startGame(track, level, 1, gameType, gameSettings);
	}
		
	public void startChallengeGame(TTRTrack track, int level, NSDictionary gameSettings)
	{
        // Two players; the caller's dictionary is filled in place by startGame.
        startGame(track, level, 2, TTRGameType.kNormalGameType, gameSettings);
	}
	
	public void startOnlineGame(TTRTrack track, int level, NSDictionary gameSettings)
	{
		// Writes into the caller's dictionary, so gameSettings must not be null.
		gameSettings.put("liveEnabled", true);
		startGame(track, level, 1, TTRGameType.kNormalGameType, gameSettings);
	}
		
	public void restartGame()
	{
		// Reuses the same dictionary as the last start; createStartGameInternalIntent refreshes
		// its quality and preference entries, so changed preferences take effect.
		startGameInternal(lastGameSettings);
	}

    public void restartGameInNewProcess(NSDictionary gameSettings)
    {
        // Building the game intent also records lastGameSettings. The intent is handed to
        // TTRLoadingActivity as an extra instead of being started here, and no game_start event is
        // logged on this path.
        Intent bounceIntent = createStartGameInternalIntent(gameSettings);
        Intent intent = new Intent(Application.instance(), TTRLoadingActivity.class);
        intent.putExtra("com.zaldetia.taptapcore.frontend.loading.extras.EXTRA_BOUNCE_INTENT", bounceIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.instance().startActivity(intent);
    }

    /**
     * Fills the given dictionary in place and then launches it; the level also goes to user
     * defaults, where randomTrack reads it.
     */
    private void startGame(TTRTrack track, int level, int numberOfPlayers, TTRGameType gameType, NSDictionary gameSettings)
	{
		gameSettings.setObjectForKey(NSUserDefaults.standardUserDefaults().booleanForKey("prefs_use_default_theme"), "kTTRUseDefaultTheme");
		gameSettings.put("track", track);
		gameSettings.put("level", level);
		// The quick game picks its track and level from the last one played.
		NSUserDefaults.standardUserDefaults().setIntegerForKey(level, "TTRLastGameDifficultyLevel");
		gameSettings.put("numberOfPlayers", numberOfPlayers);
		// Stored as the ordinal and read back as an Integer by startGameInternal; TTRGameType.from
		// reverses it.
		gameSettings.put("kTTRGameType", gameType.ordinal());
		// Stored as 1 or 0 rather than a boolean, so startGameInternal can read it back with
		// integerForKey for analytics.
		gameSettings.put("shakesDisabled", TTRAppDelegate.sharedDelegate().areShakesDisabled() ? 1 : 0);

		startGameInternal(gameSettings);
	}

    private Intent createStartGameInternalIntent(NSDictionary gameSettings)
    {
        lastGameSettings = gameSettings;
        // Quality defaults to 2. The stored value may be a String or an Integer, and a non-numeric
        // String makes parseInt throw NumberFormatException. It is saved back as the String the
        // settings' quality list keeps.
        int quality = 2;
        Object obj = NSUserDefaults.standardUserDefaults().objectForKey("kTTRQuality");
        if (obj instanceof String)
            quality = Integer.parseInt((String)obj);
        else if (obj instanceof Integer)
            quality = (Integer)obj;
        // Removing and rewriting makes the stored type a String: an Integer 3 comes back as "3",
        // and a missing value is stored as "2".
        NSUserDefaults.standardUserDefaults().removeObjectForKey("kTTRQuality");
        NSUserDefaults.standardUserDefaults().setObjectForKey(String.valueOf(quality), "kTTRQuality");

        gameSettings.put("kTTRQuality", quality);
        // These three entries are copied from user defaults each time an intent is built, restarts
        // included.
        gameSettings.put("kTTRHasEverUsedAnItem", NSUserDefaults.standardUserDefaults().boolForKey("kTTRHasEverUsedAnItem"));
        gameSettings.put("showLuaTutorial", NSUserDefaults.standardUserDefaults().stringForKeySafe("showLuaTutorial"));
        gameSettings.put("kTTRDisplayOnlineAvatars", NSUserDefaults.standardUserDefaults().objectForKey("kTTRDisplayOnlineAvatars"));
        Intent intent = new Intent(Application.instance(), TTRGameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.tortelix.ttr.extra.EXTRA_GAME_SETTINGS", gameSettings);
        return intent;
    }

	private void startGameInternal(NSDictionary gameSettings)
	{
		// Null settings, as from restartGame before any game, start nothing. The settings must
		// hold a track, since its ID, title and artist feed the analytics event.
		if (gameSettings != null)
		{
			// Log game start.
			Integer gameType = gameSettings.integerForKey("kTTRGameType");
			Integer numPlayers = gameSettings.integerForKey("numberOfPlayers");
			Integer shakesDisabled = gameSettings.integerForKey("shakesDisabled");
			TTRTrack track = (TTRTrack)gameSettings.objectForKey("track");
			Integer level = gameSettings.integerForKey("level");

			// Arguments are value-then-key pairs, ended by a null.
			NSDictionary trackingData = NSDictionary.dictionaryWithObjectsAndKeys(
					track.getUniqueID(), "track_uid",
					track.getTitle(), "track_title",
					track.getArtist(), "track_artist",
					level, "difficulty_level",
					gameType, "game_type",
					numPlayers, "num_players",
					shakesDisabled, "shakes_disabled",
					null);
			// The event is logged only when the analytics manager already exists.
			if (DMOAnalytics.unsafeSharedAnalyticsManager() != null)
				DMOAnalytics.sharedAnalyticsManager().logAnalyticsEventWithContext("game_start", trackingData);

			// Avoid stopping audio in response to this activity starting
			Activity.ignoreBackgroundEvent();

			// Start the game.
			Application.instance().startActivity(createStartGameInternalIntent(gameSettings));
		}
	}
}
