/*
 * Post-game results screen that picks one of six stat layouts by player count and connectivity. It
 * fills the score, earnings and social views from the game settings and state dictionaries, and
 * offers challenge and store buttons. populate runs once from the constructor and again each time
 * kTTRGameStatsHaveBeenUpdatedNotification is posted while the view is attached. Challenging a
 * friend is a chain: _challengeAFriend uploads the score, challengeSent hops to the main thread,
 * and _challengeSent reads the challenge hash. sendChallengeWithChallengeID then stores that hash
 * in lastChallengeID for the friends-list or email path the player picks.
 */
package com.tortelix.ttr.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.marketplace.Marketplace;
import com.zalmevia.network.DMOBackendResponse;
import com.zalmevia.network.DMONetworkStatus;
import com.zalmevia.network.DMOReachability;
import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSBundle;
import com.dratefen.ios.foundation.NSData;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSNumberFormatter;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSURL;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.zaldetia.coresocial.utilities.Tapplication;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.postgame.TTREarningsView;
import com.zaldetia.taptapcore.frontend.postgame.TTRScoreView;
import com.zaldetia.taptapcore.frontend.postgame.TTRSocialView;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.tortelix.taptapcore.RootViewController;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

public class TTRPostGameStatsView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "TTR";
    /**
     * Containers searched by findVisibleViewById in this order; the first visible container
     * holding the requested id wins.
     */
    private static final int VIEW_IDS[] = {
        R.id.one_player_layout,
        R.id.one_player_offline_layout,
        R.id.one_player_online_layout,
        R.id.two_player_layout,
        R.id.two_player_offline_layout,
        R.id.two_player_online_layout
    };

    /**
     * Read for numberOfPlayers, track, level and kTTRGameType by populate and the challenge paths.
     */
    private final NSDictionary gameSettings;
    /**
     * Holds game, with totalTaps and a players list whose first two entries are player one and
     * player two.
     */
    private final NSDictionary gameState;
    private final TTRTrack track;

    public TTRPostGameStatsView(Context context, TTRTrack track, NSDictionary gameSettings, NSDictionary gameState) {
        super(context);
        this.track = track;
        this.gameSettings = gameSettings;
        this.gameState = gameState;

        LayoutInflater.from(context).inflate(R.layout.post_game_stats_view, this, true);

        populate();

        // Listeners go only on the buttons under the containers visible right after the first
        // populate; a later populate that switches containers attaches none.
        View view = findVisibleViewById(R.id.challenge_button);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findVisibleViewById(R.id.store_button);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    // Pressed state is not passed on to the children.
    protected void dispatchSetPressed(boolean pressed) {
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The selector name must match the populate method, which is marked as a selector target.
        // The matching removeObserver in onDetachedFromWindow stops the center from calling a
        // detached view.
        NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this, new Selector("populate"), "kTTRGameStatsHaveBeenUpdatedNotification", null);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @SelectorTarget
    public void populate() {
        // The cast to Integer needs numberOfPlayers to be present. Values other than 1 or 2 leave
        // all six containers invisible, so every lookup below returns null and no view is filled.
        int numberOfPlayers = (Integer)this.gameSettings.get("numberOfPlayers");
        boolean isOnline = DMOReachability.sharedReachability().internetConnectionStatus() != DMONetworkStatus.NotReachable; 

        showStatsViews(numberOfPlayers, isOnline);

        // The players list must hold at least two entries even in a one-player game, since both
        // are read here.
        NSDictionary game = gameState.dictionaryForKey("game");
        List<NSDictionary> players = game.arrayForKey("players");
        NSDictionary p1 = players.get(0);
        NSDictionary p2 = players.get(1);

        TTREarningsView earningsView = (TTREarningsView)findVisibleViewById(R.id.earnings_view);
        if (earningsView != null) {
            earningsView.setResults(CSPerson.localPerson());
        }

        // Player one's accuracy comes from the game's total taps and player one's hits. Zero
        // misses gives 100, including a game with no taps; otherwise it is the integer percentage
        // of hits. For example, 40 taps and 30 hits give 3000 / 40 = 75.
        int numberOfTaps = game.integerForKey("totalTaps");
        int numberOfHits = p1.integerForKey("totalHit");
        int numberOfMisses = numberOfTaps - numberOfHits;
        int accuracy = 0;
        if (numberOfMisses == 0) {
            accuracy = 100;
        } else  if (
        (numberOfHits + numberOfMisses) > 0) {
            accuracy = (100 * numberOfHits) / (numberOfHits + numberOfMisses);
        }

        // Player two's accuracy comes from a stored fraction instead, scaled and truncated: 0.756
        // gives 75.
        int p2Accuracy = (int)(100 * p2.doubleForKey("hitPercentage"));

        TTRScoreView scoreView = (TTRScoreView)findVisibleViewById(R.id.p1_score_view);
        if (scoreView != null) {
            scoreView.setResults(p1, accuracy);
        }

        scoreView = (TTRScoreView)findVisibleViewById(R.id.p2_score_view);
        if (scoreView != null) {
            scoreView.setResults(p2, p2Accuracy);
        }

        TTRSocialView socialView = (TTRSocialView)findVisibleViewById(R.id.social_view);
        if (socialView != null) {
            socialView.updateViewWithArray(track, 0);
        }
    }

    /**
     * Each online or offline variant is shown together with the base container for the same player
     * count, chosen by reachability at the time of each populate.
     */
    private void showStatsViews(int numberOfPlayers, boolean isOnline) {
        findViewById(R.id.one_player_layout).setVisibility(numberOfPlayers == 1 ? VISIBLE : INVISIBLE);
        findViewById(R.id.one_player_online_layout).setVisibility(numberOfPlayers == 1 && isOnline ? VISIBLE : INVISIBLE);
        findViewById(R.id.one_player_offline_layout).setVisibility(numberOfPlayers == 1 && !isOnline ? VISIBLE : INVISIBLE);

        findViewById(R.id.two_player_layout).setVisibility(numberOfPlayers == 2 ? VISIBLE : INVISIBLE);
        findViewById(R.id.two_player_online_layout).setVisibility(numberOfPlayers == 2 && isOnline ? VISIBLE : INVISIBLE);
        findViewById(R.id.two_player_offline_layout).setVisibility(numberOfPlayers == 2 && !isOnline ? VISIBLE : INVISIBLE);
    }

    /**
     * Returns the first match under a visible container from VIEW_IDS, or null when no container
     * is visible or none holds the id. Hidden containers are skipped even if they contain the id.
     */
    public View findVisibleViewById(int id) {
        for (int viewId : VIEW_IDS) {
            View view = findViewById(viewId);
            if (view.getVisibility() == VISIBLE) {
                View child = view.findViewById(id);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Hash returned by the server for the most recent challenge. It is set by
     * sendChallengeWithChallengeID and read by the friends-list and email paths after the player
     * picks one.
     */
    private String lastChallengeID;

    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.challenge_button) {
            _challengeAFriend();
        } else if (id == R.id.store_button) {
            enterStore();
        }
    }

    private void enterStore() {
        if (DMOReachability.sharedReachability().internetConnectionStatus() == DMONetworkStatus.NotReachable) {
            AlertDialog alert = new AlertDialog.Builder(Activity.current())
            .setTitle("Connection Required")
            .setMessage("An Internet connection is required to get stuff online.")
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .create();
            alert.show();
        } else {
            String homeURLString = TTRAppDelegate.sharedDelegate().defaultURLScheme()+"://pages/store/#featured";
            NSURL homeURL = NSURL.URLWithString(homeURLString);
            TTRAppDelegate.sharedDelegate().handleCommandURL(null, homeURL);
        }
    }

    /**
     * Three outcomes: an offline dialog, an account-needed dialog when the player is not
     * authenticated or has no username, or an upload of the challenge whose reply arrives in
     * challengeSent.
     */
    private void _challengeAFriend() {
        if (DMOReachability.sharedReachability().internetConnectionStatus() == DMONetworkStatus.NotReachable) {
            AlertDialog gameDialog = new AlertDialog.Builder(getContext())
            .setTitle("Network Connection Required")
            .setMessage("You must be connected to the Internet to use the Challenge-A-Friend feature. Be sure to try again when you're connected.")
            .setCancelable(false)
            .setPositiveButton("OK", null)
            .create();
            gameDialog.show();

        } else if (!TTRAppDelegate.sharedDelegate().playerAuthenticated() || TTRConnection.connection().authenticatedUsername() == null) {
            AlertDialog gameDialog = new AlertDialog.Builder(getContext())
            .setTitle("Tortelix Profile Needed")
            .setMessage("You'll need an account to challenge a friend to a game of " + TTRAppDelegate.sharedDelegate().longAppName() + ". You can set one up now.")
            .setCancelable(false)
            .setPositiveButton("OK", null)
            .create();
            gameDialog.show();

        } else {
            TTRTrack track = (TTRTrack)gameSettings.objectForKey("track");
            Integer difficulty = gameSettings.integerForKey("level");
            NSDictionary game = gameState.dictionaryForKey("game");
            List<NSDictionary> players = game.arrayForKey("players");
            final NSDictionary p1 = players.get(0);

            // The recording entry is a file path; if the file cannot be opened, the challenge is
            // sent with a null recording instead of failing.
            NSData recording = null;
            if (p1.containsKey("recording")) {
                try {
                    recording = NSData.dataWithContentsOfStream(
                        new FileInputStream(p1.stringForKey("recording")));
                } catch (FileNotFoundException e) {
                    // ignore
                }
            }

            // The game type is sent as arcade only when kTTRGameType equals the arcade ordinal;
            // every other type is sent as normal.
            DMOBackendResponse resp = TTRConnection.connection().challengeAFriend().challengeAFriendWithSongIDDifficultyLevelScoreGameTypeAndTapData(
                    track.getUniqueID(),difficulty,p1.integerForKey("score"), gameSettings.integerForKey("kTTRGameType") == RootViewController.TTRGameType.kArcadeGameType.ordinal() ? "arcade" : "normal", recording);
            resp.returnTargetAndAction(this, new Selector("challengeSent"));
            // The wait message stays up until _challengeSent dismisses it, which happens on every
            // reply, success or failure.
            Tapplication.displayNetworkWaitMessage("Saving");
        }
    }

    @SelectorTarget
    public void challengeSent(DMOBackendResponse response) {
        // Re-posts the reply to _challengeSent on the main thread, where the dialogs are created,
        // without waiting for it to run.
        NSObject.performSelectorOnMainThreadWithObjectAndWaitUntilDone(this, new Selector("_challengeSent"), response, false);
    }

    @SelectorTarget
    public void _challengeSent(Object responseObject) {
        DMOBackendResponse response = (DMOBackendResponse)responseObject;
        // Dismissed first so each branch below, error or success, ends with the wait message gone.
        Tapplication.dismissNetworkWaitMessage();

        // A null or failed reply, a reply without a content dictionary, and content without a
        // string challenge_hash all end in the same Server Error dialog, logging the raw response
        // when there is one.
        if (response == null || !response.ok()) {
            if (response != null && response.response() != null) {
                Log.e(TAG, "Could not send challenge. response was: "+response.response());
            }
            AlertDialog alert = new AlertDialog.Builder(getContext())
            .setTitle("Server Error")
            .setMessage(TTRAppDelegate.sharedDelegate().longAppName() + " could not upload your last game. Please try again later.")
            .setCancelable(false)
            .setPositiveButton("OK", null)
            .create();
            alert.show();
        } else {
            Object respDic = response.response().objectForKey("content");
            if (respDic != null && respDic instanceof NSDictionary) {
                Object challengeHash = ((NSDictionary)respDic).objectForKey("challenge_hash");
                if (challengeHash != null && challengeHash instanceof String) {
                    Log.d(TAG, "Sending mail to friend with hash "+challengeHash);
                    // Only a string hash continues the flow; the player then chooses how to send
                    // it.
                    sendChallengeWithChallengeID((String)challengeHash);
                } else {
                    if (response.response() != null){
                        Log.e(TAG, "Could not send challenge. response was: "+response.response());
                    }
                    AlertDialog alert = new AlertDialog.Builder(getContext())
                    .setTitle("Server Error")
                    .setMessage(TTRAppDelegate.sharedDelegate().longAppName() + " could not upload your last game. Please try again later.")
                    .setCancelable(false)
                    .setPositiveButton("OK", null)
                    .create();
                    alert.show();
                }
            } else {
                if (response.response() != null) {
                    Log.e(TAG, "Could not send challenge. response was: "+response.response());
                }
                AlertDialog alert = new AlertDialog.Builder(getContext())
                .setTitle("Server Error")
                .setMessage(TTRAppDelegate.sharedDelegate().longAppName() + " could not upload your last game. Please try again later.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .create();
                alert.show();
            }
        }
    }

    private void sendChallengeWithChallengeID(final String challengeID) {
        // Kept in the field because the chosen path runs later, from the dialog's item callback.
        this.lastChallengeID = challengeID;

        new AlertDialog.Builder(getContext())
        .setTitle("Send Challenge")
        .setItems(new String[] { "Friends List", "Email" }, 
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indexes follow the items array: 0 is Friends List and 1 is Email; cancel does
                // nothing.
                if (which == 0) {
                    displayFriendsList();
                } else if (which == 1) {
                    emailChallenge();
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setCancelable(true)
        .create()
        .show();
    }

    private void displayFriendsList() {
        com.zaldetia.taptapcore.frontend.root.RootViewController.challengeInitiationViewActivity(lastChallengeID);
    }

    private void emailChallenge() {
        String link = Marketplace.getMarketplaceUrl(Application.instance().getPackageName());
        // Deep link that opens this challenge in the installed app, built from the app's URL
        // scheme and the stored hash; link above points to the app's marketplace page.
        String playLink = TTRAppDelegate.sharedDelegate().defaultURLScheme()+"://challenge/"+lastChallengeID;
        String subject = "Try to beat me in " + TTRAppDelegate.sharedDelegate().longAppName();

        TTRTrack track = (TTRTrack)gameSettings.objectForKey("track");
        NSDictionary game = gameState.dictionaryForKey("game");
        List<NSDictionary> players = game.arrayForKey("players");

        NSDictionary p1 = players.get(0); 

        // Ampersands in the title and artist become the word and, so none reach the body, which is
        // sent as text/html.
        String songTitle = track.getTitle().replaceAll("&", "and");
        String artistTitle = track.getArtist().replaceAll("&", "and");
        final NSNumberFormatter commaF = NSNumberFormatter.commaFormatter();
        String score = commaF.stringFromNumber(p1.integerForKey("score"));
        // The format has eleven %@ slots, filled in order by the arguments below. longAppName
        // fills four of them, and the two bundle strings supply the subtitle and the line just
        // before the marketplace link.
        String body = NSString.stringWithFormat("I scored %@ on %@ by %@, in %@, %@\n\nIf you are on your Android device and have %@ installed, click the link below:\n%@\n\nOpen %@ and play the challenge!\n\n%@\n%@\n\nDownload %@ for your Android device.",
                score,
                songTitle,
                artistTitle,
                TTRAppDelegate.sharedDelegate().longAppName(),
                NSBundle.mainBundle().infoDictionary().get("kTTRAppSubtitleForChallengeEmail"),
                TTRAppDelegate.sharedDelegate().longAppName(),
                playLink,
                TTRAppDelegate.sharedDelegate().longAppName(),
                NSBundle.mainBundle().infoDictionary().get("kTTRIfYouDontHaveItLineForChallengeEmail"),
                link,
                TTRAppDelegate.sharedDelegate().longAppName()
                );

        com.zaldetia.taptapcore.frontend.root.RootViewController.emailActivity(subject, body, "text/html");
    }
}
