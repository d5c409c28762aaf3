/*
 * Shows one live room: on load it subscribes to room notifications and joins the room, then keeps
 * a participant scoreboard and a chat tab current until the next track starts. Room-info responses
 * set the countdown, start or reuse a download of the next track, and record avatars and game
 * parameters, while scoreboard responses are sorted by score and drawn into the list. A repeating
 * timer polls the scoreboard and, once the countdown reaches zero, either launches the game with a
 * settings dictionary built from the stored state or reports that the track is not ready and asks
 * for fresh room info. Notification callbacks hop to the main thread before touching views, and
 * onStop leaves the room unless the activity is closing to enter the game.
 */
package com.tortelix.ttr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSNumberFormatter;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSTimer;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.uikit.UIApplication;
import com.dratefen.ios.uikit.UIDevice;
import com.quaredor.orbital.java.strings.StringUtil;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadableItem;
import com.zaldetia.taptapcore.frontend.live.TTRLiveConnection;
import com.zaldetia.taptapcore.live.DownloadQueue;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.zaldetia.taptapcore.network.TTRWebView;
import com.tortelix.coresocial.networking.RemoteImageCache;
import com.tortelix.taptapcore.LiveDownloadCache;
import com.tortelix.taptapcore.PathUtils;
import com.tortelix.taptapcore.RootViewController;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.widget.TTRLatestWinnerView;
import com.tortelix.ttr.widget.TTRLiveRoomStatusView;
import com.tortelix.ttr.widget.TTRTabBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TTRLiveRoomViewActivity extends TTRLiveListViewActivity implements TTRTabBar.OnTabChangeListener
{
    /**
     * Intent extra key for the room NSDictionary; onCreate reads its "name" for the title and
     * joinRoom reads its "id", so the extra must be present before onCreate runs.
     */
    public static final String EXTRA_ROOM = "com.tortelix.ttr.extra.EXTRA_ROOM";
    
    private TTRLatestWinnerView latestWinnerView;
    private TTRLiveRoomStatusView statusView;
    private TTRWebView chatWebView;
    
    /**
     * Connection details and round token copied from each room-info response and handed unchanged
     * to the game in the settings built by timerFired.
     */
    String udpServer;
    String udpPort;
    String roundToken;
    /**
     * Replaced only when a room-info response carries an ArrayList under "weapons"; otherwise the
     * previous value is kept.
     */
    ArrayList<?> boughtWeapons;
    
    private NSTimer myTimer = null;
    private DownloadQueue downQ = null;
    /**
     * Wall-clock start of the next song; null means no countdown, which getSecondsToNextSong
     * reports as Integer.MAX_VALUE.
     */
    private Date songBeginTime = null;
    private TTRDownloadableItem nextTrack = null;
    private int nextTrackLevel = 0;
    private boolean didLoadChat;
    private boolean showingFinishMessage;
    private boolean stopDownloadProgress;
    /**
     * Set just before finishing to start the game, so onStop skips leaving the room the player is
     * about to play in.
     */
    private boolean enteringGame = false;
    private NSDictionary roomInfo;
    private NSDictionary liveOptions;
    
    private NSDictionary latestWinner;
    private ArrayList<NSDictionary> people;
    /**
     * Keyed by username: avatar URL, loaded Bitmap and in-flight loader. maskedAvatarImages
     * iterates the URL map, so a user with a URL but no loaded image still gets a placeholder
     * avatar.
     */
    NSDictionary playerAvatars = new NSDictionary();
    NSDictionary playerAvatarImages = new NSDictionary();
    NSDictionary playerAvatarLoaders = new NSDictionary();
    
    private final TTRSubmitScoreViewController submitScoreViewController =
        new TTRSubmitScoreViewController(null);
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Submits scores as soon as the room screen is created, before any room content loads.
        submitScoreViewController.submitScores();
        
        roomInfo = (NSDictionary) getIntent().getSerializableExtra(EXTRA_ROOM);
        
        // Created before setContentView because getHeaderView hands this view to the list as its
        // header.
        latestWinnerView = new TTRLatestWinnerView(this);
        
        setContentView(R.layout.live_room_view);
        setNavigationTitle((String) roomInfo.get("name"));
        
        statusView = (TTRLiveRoomStatusView) findViewById(R.id.live_room_status);
        chatWebView = (TTRWebView) findViewById(R.id.web_view);
        TTRTabBar tabView = (TTRTabBar) findViewById(R.id.tab_bar);
        
        // Tab index 0 is the participant list and index 1 the chat web view; onTabChanged relies
        // on this order.
        tabView.addTab(R.string.live_room_participants_tab, R.id.list);
        tabView.addTab(R.string.live_room_chat_tab, R.id.web_view);
        tabView.setDefaultTab(0);
        tabView.setOnTabChangeListener(this);
    }

    @Override
    public String group()
    {
        return "Live";
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Repeats every 0.49 seconds until invalidated, either in onStop or when the game starts;
        // timerFired drives scoreboard polling and the song start check.
        myTimer = NSTimer.scheduledTimerWithTimeIntervalTargetSelectorUserInfoAndRepeats(
            0.49,
            this,
            new Selector("timerFired"),
            null,
            true);
        // Clearing the flag lets downloadProgress keep rescheduling itself while the activity is
        // visible.
        stopDownloadProgress = false;
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Leaving the room here would drop the player from the round that timerFired just
        // launched.
        if (!enteringGame)
        {
            TTRLiveConnection.sharedConnection().leaveCurrentRoom();
        }
        if (myTimer != null)
        {
            myTimer.invalidate();
        }
        myTimer = null;
        // Setting the flag before skipCurrentSong stops the downloadProgress call inside it, and
        // any pending one, from rescheduling itself.
        stopDownloadProgress = true;
        skipCurrentSong();
    }
    
    @Override
    protected View getHeaderView() {
        return latestWinnerView;
    }
    
    @SelectorTarget
    public void joinRoom()
    {
        TTRLiveConnection.sharedConnection().joinRoom((Integer) roomInfo.get("id"));
    }

    @Override
    protected void beginLoadingContent()
    {
        // Observers are registered before joinRoom so replies to the join cannot arrive
        // unobserved; they are removed only when timerFired starts the game.
        NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(
            this,
            new Selector("joinedRoom"),
            TTRLiveConnection.kTapLiveNotificationDidJoinRoom,
            null);
        NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(
            this,
            new Selector("roomInfoReceived"),
            TTRLiveConnection.kTapLiveNotificationDidReceiveRoomInfo,
            null);
        NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(
            this,
            new Selector("scoreboardReceived"),
            TTRLiveConnection.kTapLiveNotificationDidReceiveLiveScoreboard,
            null);
        joinRoom();
    }
    
    void buildView()
    {
        contentLoaded = true;
    }
    
    @SelectorTarget
    public void joinedRoom(NSNotification notification)
    {
        // On error the try-again popup retries through the joinRoom selector; on success the idle
        // timer is disabled so the screen stays on while waiting for the round.
        if (TTRLiveConnection.TTRLiveNotificationIsAnError(notification))
        {
            displayTryAgainPopupForNotification(notification, new Selector("joinRoom"));
        }
        else
        {
            UIApplication.sharedApplication().setIdleTimerDisabled(true);
        }
    }

    void songIsReady()
    {
        // A null queue tells the status view there is no download left to show progress for.
        statusView.updateDownloadProgress(null);
    }
    
    @SelectorTarget
    public void roomInfoReceived(NSNotification notification)
    {
        // Posting without waiting returns immediately to the notification sender, and the real
        // handler runs later on the main thread, where views may be touched.
        NSObject.performSelectorOnMainThreadWithObjectAndWaitUntilDone(
            this,
            new Selector("real_roomInfoReceived"),
            notification,
            false);
    }
    
    @SelectorTarget
    public void real_roomInfoReceived(NSNotification notification)
    {
        if (!TTRLiveConnection.TTRLiveNotificationIsAnError(notification))
        {
            NSDictionary resp = TTRLiveConnection.TTRLiveNotificationResponse(notification);
            
            List<NSDictionary> interstitialMessages = resp.arrayForKey("interstitials");
            // Server interstitials are skipped while a popup message screen is already visible, so
            // popups do not stack.
            if (!TTRPopupMessageViewActivity.isVisible() && interstitialMessages != null) {
                RootViewController.getInstance().showPopupMessages(interstitialMessages);
            }
            
            if (!contentLoaded) { buildView(); }
            // Countdown target is now plus the server's delay; for example next_song_in_seconds of
            // 30 puts songBeginTime 30000 ms ahead.
            songBeginTime = new Date(new Date().getTime() + resp.integerForKey("next_song_in_seconds") * 1000);
            
            nextTrackLevel = NSString.intValue(resp.stringForKey("currentLevel"));

            nextTrack = (new TTRDownloadableItem()).initWithAttributes((NSDictionary) resp.get("song_info"));
            // A null queue from the cache keeps any earlier queue in downQ; if downQ is still null
            // at the end, the song is treated as ready.
            DownloadQueue newdq = LiveDownloadCache.sharedCache().makeItemAvailable(nextTrack);
            
            if (newdq != null)
            {
                downQ = newdq;
            }
            // Starts the 0.1 second progress loop, which also refreshes the countdown shown in the
            // status view.
            downloadProgress();
            statusView.setTrack(nextTrack);

            // Reset first so options from an earlier round are not passed to a round whose
            // response has none.
            liveOptions = null;
            NSDictionary liveOpts = (NSDictionary) resp.get("live_options");
            if (liveOpts != null)
            {
                liveOptions = liveOpts;
            }

            announceNextSong(nextTrack.getUniqueIdentifier());

            roundToken = (String) resp.get("roundToken");
            udpServer = (String) resp.get("udpServer");
            udpPort = (String) resp.get("udpPort");

            {
                // Both maps are replaced so avatars from the previous round's players are not
                // carried into the game settings.
                playerAvatars = new NSDictionary();
                playerAvatarImages = new NSDictionary();
                Collection<NSDictionary> playerList = (Collection<NSDictionary>) resp.objectForKey("players");
                for (NSDictionary p : playerList)
                {
                    String avatar = p.stringForKey("avatar");
                    String username = p.stringForKey("username");
                    if (avatar != null)
                    {
                        // Only players with an avatar URL are recorded; each one starts its own
                        // asynchronous image load.
                        playerAvatars.setObjectForKey(avatar, username);
                        loadAvatarAtURLForUsername(avatar, username);
                    }
                }
            }
            
            Object weaponArr = resp.get("weapons");
            if (weaponArr != null && weaponArr instanceof ArrayList) {
                this.boughtWeapons = (ArrayList<?>) weaponArr;
            }
            
            
            // Show the timer before the download has finished
            statusView.showTimer();
            
            if (downQ == null)
            {
                songIsReady();
            }
        }
    }

    public void refreshBoard()
    {
        latestWinnerView.setLatestWinner(latestWinner);
        
        // The list is rebuilt from scratch from the sorted people list on every scoreboard update.
        getListAdapter().clear();
        for (final NSDictionary personInfo : people)
        {
            String text = (String) personInfo.get("username");
            String levelStr = (String) personInfo.get("level");
            // A non-empty level string is reformatted with grouping; for example "1234" becomes
            // "Level 1,234". player_info, when non-empty, replaces it as the detail text.
            if (levelStr != null && levelStr.length() > 0)
            {
                int levelNum = NSString.intValue(levelStr);
                levelStr = NSNumberFormatter.commaFormatter().stringFromNumber(levelNum);
                if (levelStr.length() > 0)
                {
                    levelStr = "Level " + levelStr;
                }
            }
            String detailText = levelStr;
            String playerInfo = (String) personInfo.get("player_info");
            if (playerInfo != null && playerInfo.length() > 0)
            {
                detailText = playerInfo;
            }
            
            Integer scoreNum = (Integer) personInfo.get("score");
            String scoreStr;
            // A score of exactly zero is shown as "-" instead of "0".
            if (scoreNum != null && scoreNum == 0)
            {
                scoreStr = "-";
            }
            else
            {
                scoreStr = NSNumberFormatter.commaFormatter().stringFromNumber(scoreNum);
            }
            String additionalText = scoreStr;
            String additionalDetailText = (String) personInfo.get("score_info");
            
            String imageURL = (String) personInfo.get("avatar");
            // Every row starts with the add_friend drawable as its image, with the avatar URL
            // passed alongside it.
            Drawable imageDrawable = Application.instance().getResources().getDrawable(R.drawable.add_friend);
            
            String badgeName = (String) personInfo.get("badge");
            Drawable badgeDrawable = null;
            String badgeURL = null;
            if (badgeName != null && badgeName.length() > 0)
            {
                // Only badge values starting with "http" are used, as a badge URL; the badge
                // drawable stays null.
                if (badgeName.startsWith("http"))
                {
                    badgeURL = badgeName;
                }
            }
            
            getListAdapter().add(new LiveListItem(imageURL, imageDrawable, text, detailText, additionalText, additionalDetailText, badgeURL, badgeDrawable));
        }
    }
    
    @SelectorTarget
    public void scoreboardReceived(NSNotification notification)
    {
        NSObject.performSelectorOnMainThreadWithObjectAndWaitUntilDone(
            this,
            new Selector("real_scoreboardReceived"),
            notification,
            false);
    }
    
    @SelectorTarget
    public void real_scoreboardReceived(NSNotification notification)
    {
        // A failed scoreboard fetch is retried on the shared connection after 3 seconds instead of
        // being reported to the user.
        if (TTRLiveConnection.TTRLiveNotificationIsAnError(notification))
        {
            // Retry fetching the scoreboard later
            NSObject.performSelectorWithObjectAfterDelay(
                TTRLiveConnection.sharedConnection(),
                new Selector("getCurrentScoreboard"),
                null,
                3.0);
        }
        else
        {
            NSDictionary resp = TTRLiveConnection.TTRLiveNotificationResponse(notification);
            people = (ArrayList<NSDictionary>) resp.get("players");

            // Sorts by score, highest first, with players lacking a score placed last; for example
            // scores 10, null, 40 order as 40, 10, null.
            Collections.sort(people, new Comparator<NSDictionary>() {
                @Override
                public int compare(NSDictionary lhsPerson, NSDictionary rhsPerson)
                {
                    Integer lhsScore = (Integer) lhsPerson.get("score");
                    Integer rhsScore = (Integer) rhsPerson.get("score");
                    return (lhsScore == null && rhsScore == null) ? 0 : (lhsScore == null) ? 1 : (rhsScore == null) ? -1 : lhsScore.compareTo(rhsScore) * (-1);
                }});
            
            if (resp != null)
            {
                // The "summary" dictionary, when present, is merged into the local player's
                // values.
                updateLevelInformation((NSDictionary) resp.get("summary"));
            }
            {
                for (NSDictionary p : people)
                {
                    String av = (String) p.get("avatar");
                    if (av != null)
                    {
                        // Every player with an avatar starts a new image load on each scoreboard
                        // update, replacing that username's loader entry.
                        playerAvatars.setObjectForKey(av, p.stringForKey("username"));
                        loadAvatarAtURLForUsername(av, p.stringForKey("username"));
                    }
                }
            }
            NSDictionary newWinner = (NSDictionary) resp.get("latest_winner");
            latestWinner = newWinner;
            // latestWinner is set before refreshBoard because refreshBoard pushes it into the
            // header view.
            refreshBoard();
            ArrayList<NSDictionary> awards = (ArrayList<NSDictionary>) resp.get("awards");
            if (awards != null)
            {
                // Only awards with non-empty "html" text are passed on; the others are dropped.
                ArrayList<NSDictionary> messages = new ArrayList<>(awards.size());
                for (final NSDictionary award : awards)
                {
                    String messageText = award.stringForKey("html");
                    if (!StringUtil.isNullOrEmpty(messageText)) {
                        messages.add(award);
                    }
                }
                RootViewController.getInstance().showPopupMessages(messages);
                
            }
            setPlayerArray(people);
        }
    }
    
    private void updateLevelInformation(NSDictionary summary)
    {
        CSPerson.localPerson();
        if (summary != null)
        {
            CSPerson.localPerson().mergeValuesFromDictionary(summary);
        }
    }
    
    private int getSecondsToNextSong()
    {
        // Whole seconds until songBeginTime, truncated by integer division: 4500 ms ahead gives 4
        // and 500 ms past gives 0, so the start check in timerFired fires at most about a second
        // after the target.
        int secondsToNextSong = Integer.MAX_VALUE;
        if (songBeginTime == null)
        {
            secondsToNextSong = Integer.MAX_VALUE;
        }
        else
        {
            secondsToNextSong = (int) ((songBeginTime.getTime() - new Date().getTime()) / 1000);
        }
        return secondsToNextSong;
    }
    
    @SelectorTarget
    public void downloadProgress()
    {
        int secondsToNextSong = getSecondsToNextSong();
        
        statusView.updateTimer(secondsToNextSong);
        statusView.updateDownloadProgress(downQ);
        if (downQ != null)
        {
            // A queue at full progress counts as finished; clearing downQ here means later calls
            // report no download.
            if (downQ.progress() == 1.0f)
            {
                downQ = null;
                songIsReady();
            }
        }
        
        // Reschedules every 0.1 seconds while a download is running or time remains, and stops
        // once the activity is stopped.
        if (!stopDownloadProgress && (downQ != null || secondsToNextSong > 0))
        {
            NSObject.performSelectorWithObjectAfterDelay(this, new Selector("downloadProgress"), null, 0.1);
        }
    }
    
    /**
     * Epoch milliseconds of the next scoreboard poll; starting at -1 makes the first timer tick
     * poll at once.
     */
    private long roomRefreshTime = -1;
    
    @SelectorTarget
    public void timerFired(NSTimer thetimer)
    {
        if (roomRefreshTime <= System.currentTimeMillis())
        {
            TTRLiveConnection.sharedConnection().getCurrentScoreboard();
            // The next poll is pushed out by the connection's leaderboard interval, given in
            // seconds and converted to milliseconds.
            roomRefreshTime = System.currentTimeMillis() + TTRLiveConnection.sharedConnection().leaderboardPingInterval() * 1000;
        }
        
        int secondsToNextSong = getSecondsToNextSong();

        boolean showingInterstitial = TTRPopupMessageViewActivity.isVisible();
        // At zero, a visible popup blocks starting the game, so the song is skipped and room info
        // is requested again after a delay.
        if (secondsToNextSong <= 0 && showingInterstitial)
        {
            skipSong(null);
        }

        if (secondsToNextSong <= 0 && nextTrack != null)
        {
            // A local track from the cache means the download finished; without one the round
            // cannot be played.
            TTRTrack track = LiveDownloadCache.sharedCache().localTrackForItem(nextTrack);
            if (track != null)
            {
                announceNextSong(nextTrack.getUniqueIdentifier());
                NSDictionary settings = new NSDictionary();
                settings.put("liveRoomInfo", roomInfo);
                if (liveOptions != null)
                {
                    settings.put("liveOptions", liveOptions);
                }
                settings.put("liveReportInterval", TTRLiveConnection.sharedConnection().gamePingInterval());
                settings.put("AuthenticatedUsername", TTRLiveConnection.sharedConnection().authenticatedUsername());
                // Builds masked avatar PNG files for every known player and also cancels
                // outstanding avatar loads, so it runs only once, right before the game starts.
                settings.setObjectForKey(maskedAvatarImages(), "loadShadersFromTheseUIImages");
                if (boughtWeapons != null)
                {
                    settings.put("boughtWeapons", boughtWeapons);
                }

                settings.put("roundToken", roundToken);
                settings.put("udpServer", udpServer);
                settings.put("udpPort", udpPort);
                settings.put("people", people);
                settings.put("roomInfo", roomInfo);
                
                RootViewController.getInstance().startOnlineGame(track, nextTrackLevel, settings);
                
                // The timer is stopped and observers removed before finish so no further ticks or
                // notifications reach this activity.
                myTimer.invalidate();
                myTimer = null;
                NSNotificationCenter.defaultCenter().removeObserver(this);
                enteringGame = true;
                finish();
            }
            else if (!showingFinishMessage)
            {
                // The flag keeps a single alert on screen even though the timer keeps firing;
                // pressing OK clears it.
                showingFinishMessage = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Tortelix Live")
                    .setMessage("The track did not finish downloading in time. This may be due to a slow Internet connection.")
                    .setCancelable(true)
                    .setPositiveButton("OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingFinishMessage = false;
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // The current song is dropped and room info fetched again to pick up the next
                // song.
                skipCurrentSong();
                // Fetch the room info again to pick up the next song
                TTRLiveConnection.sharedConnection().getCurrentRoomInfo();
            }
        }
    }
    
    /**
     * Forwards a loaded avatar to the owning activity under its username. The back reference is
     * cleared when the named notification is posted for the activity registered in setRvc.
     */
    static class TTRLiveAvatarImageLoader implements RemoteImageCache.RemoteImageCacheDelegate
    {
        private TTRLiveRoomViewActivity rvc;
        public String username;
        
        public void setRvc(TTRLiveRoomViewActivity tlrvc)
        {
            // Removing first means re-targeting a loader never leaves it observing an earlier
            // activity.
            NSNotificationCenter.defaultCenter().removeObserver(this);
            rvc = tlrvc;
            if (rvc != null)
            {
                NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(
                    this,
                    new Selector("didBecomeMoot"),
                    "kTTRLiveRoomViewControllerDidDeallocateNotification",
                    rvc);
            }
        }
        
        @SelectorTarget
        public void didBecomeMoot()
        {
            rvc = null;
        }
        
        @Override
        public void remoteImageLoaded(Bitmap bitmap)
        {
            if (rvc != null)
            {
                rvc.setAvatarImageForUser(bitmap, username);
            }
        }
    };

    void loadAvatarAtURLForUsername(String url, String username)
    {
        // Each call makes a new loader and keys it by username, so a second load for the same user
        // replaces the map entry.
        if (playerAvatarLoaders == null)
        {
            playerAvatarLoaders = new NSDictionary();
        }
        TTRLiveAvatarImageLoader ail = new TTRLiveAvatarImageLoader();
        ail.rvc = this;
        ail.username = username;
        playerAvatarLoaders.setObjectForKey(ail, username);
        RemoteImageCache.sharedCache().loadImageURLReturnTo(url, ail);
    }

    void setAvatarImageForUser(Bitmap img, String user)
    {
        if (img != null)
        {
            playerAvatarImages.setObjectForKey(img, user);
        }
        // The loader entry is removed even when no image arrived, so doneWithPlayerAvatars only
        // cancels loads still pending.
        playerAvatarLoaders.remove(user);
    }
    
    private Bitmap getBitmap(int resourceId)
    {
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(resourceId);
        // Copies the resource into a new ARGB_8888 bitmap so the result can be changed with
        // setPixel, which the background image needs.
        Bitmap img = Bitmap.createBitmap(drawable.getMinimumWidth(), drawable.getMinimumHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(img);
        canvas.drawBitmap(drawable.getBitmap(), 0, 0, null);
        return img;
    }
    
    public NSDictionary maskedAvatarImages()
    {
        NSDictionary maskedImages = new NSDictionary();
        Bitmap img;

        // One masked avatar per username with a URL, whether or not its image has loaded; missing
        // images fall back to add_friend.
        for(String sn : playerAvatars.keySet())
        {
            Bitmap maskedImg = getBitmap(R.drawable.avatar_mask);
            img = (Bitmap) playerAvatarImages.objectForKey(sn);
            if (img == null)
            {
                img = getBitmap(R.drawable.add_friend);
            }
            Matrix matrix = new Matrix();
            // Flips the avatar vertically, then scales it to 28 by 28 pixels whatever its source
            // size.
            matrix.preScale(1, -1);
            matrix.postScale(28.0f / img.getWidth(), 28.0f / img.getHeight());
            img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);

            Bitmap backImg = null;
            // The local player's avatar gets the white background and everyone else's the black
            // one.
            if (sn.equals(TTRConnection.connection().authenticatedUsername()))
            {
                backImg = getBitmap(R.drawable.avatar_bg_white);
            }
            else
            {
                backImg = getBitmap(R.drawable.avatar_bg_black);
            }

            if (maskedImg.getHeight() >= 28 || maskedImg.getWidth() >= 28)
            {
                for (int x = 0; x < 28; x++)
                {
                    for (int y = 0; y < 28; y++)
                    {
                        // Blend the avatar over the background, weighted by the mask's brightness
                        int maskColor = maskedImg.getPixel(x, y);
                        // Mask brightness picks the mix: a white pixel (255) shows only background
                        // and a black pixel (0) only the avatar, while mid grey 128 weights them
                        // 127 to 128.
                        int maskAlpha = (Color.red(maskColor) + Color.green(maskColor) + Color.blue(maskColor))/3;
                        int iMaskAlpha = 255 - maskAlpha;
                        int playerImg = img.getPixel(x, y);
                        // The avatar is drawn inset by 2 pixels into the background, covering
                        // background pixels 2 through 29.
                        int backgroundImg = backImg.getPixel(x +2, y + 2);

                        int red = ((Color.red(playerImg) * iMaskAlpha) / 255) + ((Color.red(backgroundImg) * maskAlpha) / 255);
                        int blue = ((Color.blue(playerImg) * iMaskAlpha) / 255) + ((Color.blue(backgroundImg) * maskAlpha) / 255);
                        int green = ((Color.green(playerImg) * iMaskAlpha) / 255) + ((Color.green(backgroundImg) * maskAlpha) / 255);
                        
                        backImg.setPixel(x + 2, y + 2, Color.argb(255, red, green, blue));
                    }
                }
            }
            // The temporary avatar and mask bitmaps are freed once blended; backImg is kept for
            // writing.
            img.recycle();
            maskedImg.recycle();
            
            // A random file name per avatar keeps repeated rounds from overwriting files still in
            // use.
            String resourceRelativePath = PathUtils.combine("cache/avatars", UUID.randomUUID().toString());
            Log.d("TTRLiveRoomViewActivity.maskedAvatarImages", "Avatar: " + resourceRelativePath);
            File imageFile = new File(PathUtils.combine(Application.instance().getExternalFilesDir(), resourceRelativePath));
            imageFile.getParentFile().mkdirs();
            try
            {
                FileOutputStream out = new FileOutputStream(imageFile);
                backImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                // Stored under "useravatar_" plus the username with a path starting at
                // "Resources"; an avatar whose file write fails is left out of the dictionary.
                maskedImages.setObjectForKey(PathUtils.combine("Resources", resourceRelativePath), "useravatar_" + sn);
            }
            catch (IOException e)
            {
                Log.e("TTRLiveRoomViewActivity.maskedAvatarImages", "Error writing out image file:" + imageFile, e);
            }
        }
        
        doneWithPlayerAvatars();
        return maskedImages;
    }
    
    void doneWithPlayerAvatars()
    {
        // Pending loads are cancelled and both maps cleared, so avatar images loaded after this
        // point are not recorded in the cleared maps.
        for (Object o : playerAvatarLoaders.values())
        {
            TTRLiveAvatarImageLoader ail = (TTRLiveAvatarImageLoader) o;
            RemoteImageCache.sharedCache().cancelImageURLForView(ail);
        }
        playerAvatarLoaders = new NSDictionary();
        playerAvatarImages = new NSDictionary();
    }
    
    @SelectorTarget
    public void skipSong(View source)
    {
        skipCurrentSong();
        int secondsToNextSong = getSecondsToNextSong();
        // Room info is requested 5 seconds after the countdown ends; with 12 seconds left that is
        // 17 seconds, and at -1 it is 4.
        TTRLiveConnection.sharedConnection().performSelectorWithObjectAfterDelay(
            new Selector("getCurrentRoomInfo"),
            null,
            (double) (secondsToNextSong + 5));
        
        statusView.hideTimer();
        // Clearing the start time stops timerFired from treating the skipped song as due.
        songBeginTime = null;
    }
    
    private void skipCurrentSong()
    {
        // if we have a download in progress, cancel the download
        if (downQ != null)
        {
            // Cancels the download and tells the cache the item is no longer wanted before the
            // final progress update shows no download.
            downQ.cancelAllDownloads();
            downQ = null;
            LiveDownloadCache.sharedCache().nevermindAboutItem(nextTrack);
            downloadProgress();
        }
        nextTrack = null;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        super.onItemClick(parent, view, position, id);
        // "-1" because the list view puts the list header at the top.
        int i = position - 1;
        if (i >= 0 && i < people.size())
        {
            NSDictionary person = people.get(i);
            String userID = person.stringForKey("user_id");
            if (userID != null)
            {
                String deviceID = UIDevice.currentDevice.getUidInfo();
                String thisAppScheme = TTRAppDelegate.sharedDelegate().defaultURLScheme();
                // The profile URL template is filled with the device id, API key and the clicked
                // player's user id, then opened as an in-app popup command.
                String profilePopupURLString = thisAppScheme + "://popupurl/" + CSAppSpecificSettingsController.userProfileURL();
                String urlAsString = NSString.stringWithFormat(profilePopupURLString, deviceID, CSAppSpecificSettingsController.apiKey(), userID);
                NSURL url = NSURL.URLWithString(urlAsString);
                if (null != url)
                {
                    TTRAppDelegate.sharedDelegate().handleCommandURL(null, url);
                }
            }
        }
    }

    @Override
    public void onTabChanged(int tabIndex)
    {
        if (tabIndex == 1)
        {
            // The chat page is loaded once, on the first switch to tab 1, and kept for later
            // switches.
            if (!didLoadChat)
            {
                didLoadChat = true;
                
                String roomName = (String) roomInfo.get("name");
                if (roomName == null)
                {
                    // A missing room name becomes an empty string so URL encoding still succeeds.
                    roomName = "";
                }
                String chatroomURL = getChatRoomURLString(roomName);
                chatWebView.loadUrl(chatroomURL);
            }
        }
    }
    
    private String getChatRoomURLString(String roomName)
    {
        try
        {
            String storeURL = NSString.stringWithFormat(
                CSAppSpecificSettingsController.onlineChatURL(),
                UIDevice.currentDevice.getUidInfo(),
                CSAppSpecificSettingsController.apiKey(),
                URLEncoder.encode(roomName, "UTF-8"));
            return storeURL;
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a required charset on every Java platform, so this is reported as a state
            // error instead of being handled.
            throw new IllegalStateException(e);
        }
    }
    @Override
    public boolean onTabChanging(int oldTabIndex, int newTabIndex)
    {
        // Every tab switch is allowed.
        return true;
    }

    private static void announceNextSong(String uniqueId)
    {
    }

    private static void setPlayerArray(List<NSDictionary> people)
    {
    }

}
