/*
 * Shows the live room's next track, its download status and a mm:ss countdown with a skip button.
 * setTrack prefers artwork from the local download cache and falls back to a URL from the track's
 * download commands. nextTimeToFlash is the state shared between updateTimer and showTimer.
 * updateTimer uses it to flash the skip button on each decreasing second in the last 15 seconds,
 * and showTimer resets it for a new countdown.
 */
package com.tortelix.ttr.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratefen.ios.foundation.NSDictionary;
import com.quaredor.orbital.java.strings.StringUtil;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadableItem;
import com.zaldetia.taptapcore.live.DownloadQueue;
import com.tortelix.taptapcore.LiveDownloadCache;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;

import java.util.ArrayList;

public class TTRLiveRoomStatusView extends RelativeLayout {
    private final TextView titleView, artistView, loadingView;
    private final TTRImageView albumArtView;
    private final ImageButton skipButton;
    private final ProgressBar downloadProgressView;
    private final RelativeLayout timerHolderLayout;
    private final TextView timerView;
    /**
     * Second count at or below which updateTimer next flashes the skip button.
     */
    private int nextTimeToFlash;
    private final Animation skipButtonAnimation;
    private static final int kFlashLastNSeconds = 15;

    public TTRLiveRoomStatusView(Context context) {
        this(context, null);
    }

    public TTRLiveRoomStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.live_room_status_view, this, true);
        titleView = (TextView)findViewById(R.id.title);
        artistView = (TextView)findViewById(R.id.artist);
        loadingView = (TextView)findViewById(R.id.loading);
        albumArtView = (TTRImageView)findViewById(R.id.album_art);

        skipButton = (ImageButton)findViewById(R.id.skip);
        downloadProgressView = (ProgressBar)findViewById(R.id.download_progress);
        timerHolderLayout = (RelativeLayout)findViewById(R.id.timer_holder);
        timerView = (TextView)findViewById(R.id.timer);

        nextTimeToFlash = kFlashLastNSeconds;
        skipButtonAnimation = new AlphaAnimation(1.0f, 0.03f);
        skipButtonAnimation.setStartTime(500);
        skipButtonAnimation.setDuration(300);
    }

    public void setTrack(TTRDownloadableItem nextTrack) {
        titleView.setText(nextTrack.getTitle());
        artistView.setText(nextTrack.getSubtitle());

        TTRTrack track = LiveDownloadCache.sharedCache().localTrackForItem(nextTrack);
        Bitmap artworkBitmap = null;
        if (track != null) {
            artworkBitmap = track.getArtworkBitmap();
        }
        if (artworkBitmap != null) {
            albumArtView.setImageBitmap(artworkBitmap);
        } else {
            String urlString = null;
            ArrayList<NSDictionary> downloadableItems = nextTrack.getDownloadCommands();
            // The last command whose preferred filename is artwork_sm.png supplies the URL; with
            // no match the album art is left as it was. Each command must carry the filename key,
            // since equals is called on its value directly.
            for (NSDictionary itemDict : downloadableItems) {
                if (itemDict.get("kTTRDownloadableItemPreferredFilenameKey").equals("artwork_sm.png")) {
                    urlString = (String)itemDict.get("kTTRDownloadableItemSourceURLKey");
                }
            }

            if (urlString != null) {
                albumArtView.setImageWithURL(urlString, null);
            }

        }

    }

    public void updateTimer(int secondsToNextSong) {
        // Zero or negative counts leave the timer text and the skip button untouched. Example: 75
        // seconds gives 1 minute and 15 seconds, shown as 01:15.
        if (secondsToNextSong > 0) {
            int minutes = secondsToNextSong / 60;
            int seconds = secondsToNextSong % 60;
            timerView.setText(
                    StringUtil.padLeft(Integer.toString(minutes), 2, "0") + ":" +
                    StringUtil.padLeft(Integer.toString(seconds), 2, "0")
            );
            if (secondsToNextSong <= nextTimeToFlash) {
                skipButton.setVisibility(VISIBLE);
                skipButton.setAlpha(255);
                skipButton.startAnimation(skipButtonAnimation);
                // Example: starting from 15, a call with 15 flashes and sets 14, then 14 flashes
                // and sets 13, so there is one flash per second. If the count jumps from 15 to 9,
                // it flashes and the threshold drops to min(13, 9) = 9.
                nextTimeToFlash = Math.min(nextTimeToFlash - 1, secondsToNextSong);
            }
        }
    }

    public void updateDownloadProgress(DownloadQueue downQ) {
        if (downQ != null) {
            // progress() is scaled by 100 and truncated, so 0.427 becomes 42.
            downloadProgressView.setProgress((int)(downQ.progress() * 100.0));
            loadingView.setText("Downloading");
        } else {
            downloadProgressView.setProgress(100);
            loadingView.setText("Ready");
        }
    }

    public void hideTimer() {
        Log.d("TTRLiveRoomStatusView", "hideTimer");
        skipButton.setVisibility(INVISIBLE);
        timerHolderLayout.setVisibility(INVISIBLE);
    }

    /**
     * Resets the flash threshold so the next countdown flashes again in its last 15 seconds; the
     * skip button stays hidden until then.
     */
    public void showTimer() {
        Log.d("TTRLiveRoomStatusView", "showTimer");
        skipButton.setVisibility(INVISIBLE);
        timerHolderLayout.setVisibility(VISIBLE);
        nextTimeToFlash = kFlashLastNSeconds;
    }
}
