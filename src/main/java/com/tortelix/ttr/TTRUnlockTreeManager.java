/*
 * Updates a track's records after a single-player game, then works out again which tracks are
 * unlocked at each difficulty level. The player's hit percentage, clamped to 0..1, marks the track
 * completed at the played level from 0.85 upward, and it replaces the stored best accuracy when it
 * is higher. The score replaces the best score for the current shakes setting when it is higher.
 * For levels 1 to 4, completion counts over regular and boss tracks then decide whether the boss
 * tracks and the next level's regular tracks get unlocked; the code here only ever unlocks.
 */
package com.tortelix.ttr;

import android.util.Log;

import com.dratefen.ios.foundation.NSDictionary;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptapcore.TTRTrack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TTRUnlockTreeManager {
   /**
    * Unlocks difficulty levels and tracks when conditions are met.  This
    * method does not check if a track is already unlocked; it unlocks
    * all that meet the criteria.
    * 
    * @param gameSettings settings of the completed game
    * @param gameInfo state of the completed game
    */
   public void processCompletedGame(NSDictionary gameSettings,
         NSDictionary gameInfo) {
      // Only process single player games.
      if (!Integer.valueOf(1).equals(gameSettings.get("numberOfPlayers"))) {
         return;
      }
      
      List<NSDictionary> players = gameInfo.dictionaryForKey("game").arrayForKey("players");
      
      // Only the first player is read, which matches the single-player check above.
      NSDictionary player = players.get(0);
      float accuracy = 0.0f;

      double accuracyDouble = (Double)player.get("hitPercentage");
      accuracy += accuracyDouble;
      // The clamp turns a hitPercentage of 1.02 into 1.0 and -0.1 into 0.0.
      accuracy = Math.min(1.0f, accuracy);
      accuracy = Math.max(0.0f, accuracy);

      // Update our level etc...
      TTRTrack track = (TTRTrack) gameSettings.get("track");
      Integer level = (Integer) gameSettings.get("level");

      // The track counts as completed at this level once the accuracy
      // reaches the threshold.
      final float kAchievementThresholdForCompletion = 0.85f;
      // An accuracy of 0.85 marks the track completed, while 0.849 does not.
      if (accuracy >= kAchievementThresholdForCompletion) {
         track.setCompletedForDifficultyLevel(true, level);
      }

      float bestAccuracy = track.bestAccuracyForDifficultyLevel(level);
      // The comparison is strict, so an equal accuracy leaves the stored best untouched.
      if (accuracy > bestAccuracy) {
         track.setBestAccuracyForDifficultyLevel(accuracy, level);
         
         Log.d("TTR", this + ".processCompletedGame - Setting new best accuracy");
      }

      // Best scores are kept per shakes setting, and the read and the write both use the
      // delegate's current hasShakes flag.
      int bestScore = track.bestScoreForDifficultyLevelUsingShakes(level,
            TTRAppDelegate.sharedDelegate().hasShakes());
      int score = (Integer)player.get("score");
      if (score > bestScore) {
         track.setBestScoreForDifficultyLevelUsingShakes((Integer)player.get("score"), level,
               TTRAppDelegate.sharedDelegate().hasShakes());
         
         Log.d("TTR", this + ".processCompletedGame - Setting new best score");
      }
      
      // Update the unlocked states of the difficulty levels.
      int kTTRMaxDifficultyLevel = 5;

      // Levels 1 to 4 are examined, and the results at level 4 can unlock the regular tracks of
      // level 5.
      for (int i = 1; i < kTTRMaxDifficultyLevel; i++) {
         Integer lev = Integer.valueOf(i);
         ArrayList<TTRTrack> tracks =
                 TTRLocalTrackDatabase.sharedDatabase().tracksForDifficultyLevel(lev);

         int total = 0;
         int length = 0;
         int boss = 0;
         int bosses = 0;

         for (Iterator<TTRTrack> itr = tracks.iterator(); itr.hasNext(); ) {
            TTRTrack t = itr.next();

            // Regular tracks count toward length and total, and boss tracks count toward bosses
            // and boss.
            if (!t.isBossTrackForDifficultyLevel(lev)) {
               length++;
               if (t.isCompletedAtDifficultyLevel(lev)) {
                  total++;
               }
            } else {
               bosses++;
               if (t.isCompletedAtDifficultyLevel(lev)) {
                  boss++;
               }
            }
         }
         
         final float kAccuracyPercentage = 0.5f;
         // With 3 of 5 regular tracks completed, percentage is 0.6, which meets the 0.5 bar for
         // unlocking the bosses.
         float percentage = (float)total / (float)length;
         boolean hasBossTracks = (bosses > 0);
         
         // Unlock boss tracks.
         if (hasBossTracks && percentage >= kAccuracyPercentage) {
            for (Iterator<TTRTrack> itr = tracks.iterator(); itr.hasNext(); ) {
               TTRTrack t = itr.next();
               if (t.isBossTrackForDifficultyLevel(lev)) {
                  t.setLockedForDifficultyLevel(false, lev);
               }
            }
         }

         // Unlock the next level.
         if ((!hasBossTracks && (percentage >= kAccuracyPercentage))
               || (hasBossTracks && (boss >= bosses))) {

            // This is reached when a level without bosses has at least half its regular tracks
            // completed, or when a level with bosses has all of them completed; 1 of 2 bosses
            // completed keeps the next level locked.
            int dl = lev + 1;
            tracks = TTRLocalTrackDatabase.sharedDatabase()
                  .tracksForDifficultyLevel(dl);
            for (Iterator<TTRTrack> itr = tracks.iterator(); itr.hasNext();) {
               TTRTrack t = itr.next();

               // The next level's boss tracks stay locked here and are unlocked only through that
               // level's own boss rule.
               if (!t.isBossTrackForDifficultyLevel(dl)) {
                  t.setLockedForDifficultyLevel(false, lev + 1);
               }
            }
         }
      }
   }
}
