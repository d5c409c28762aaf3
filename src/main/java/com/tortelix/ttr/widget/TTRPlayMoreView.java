/*
 * Row of three post-game buttons, like, retry and play more, all handled by one click listener.
 * The like request is sent with whatever track setTrack last stored, or null if it was never
 * called. Retry and play more both finish the current activity before starting the next game.
 */
package com.tortelix.ttr.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zalmevia.network.DMONetworkStatus;
import com.zalmevia.network.DMOReachability;
import com.dratefen.android.Activity;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.tortelix.taptapcore.RootViewController;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;

public class TTRPlayMoreView extends LinearLayout implements View.OnClickListener {
    private TTRTrack track;

    public TTRPlayMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setOrientation(HORIZONTAL);

        LayoutInflater.from(context).inflate(R.layout.play_more_view, this, true);

        findViewById(R.id.like_button).setOnClickListener(this);
        findViewById(R.id.retry_button).setOnClickListener(this);
        findViewById(R.id.play_more_button).setOnClickListener(this);
    }

    public void setTrack(TTRTrack track) {
        this.track = track;
    }

    /**
     * Set after the first like request is sent and never cleared, so each view instance submits at
     * most one like; later online presses show a thank-you dialog instead.
     */
    private boolean likedAlready = false;
    public void onClick(View v) {
        int vId = v.getId();
        
        if (R.id.like_button == vId) {
            // Offline, only a dialog is shown; neither the button's background nor likedAlready
            // changes.
            if (DMOReachability.sharedReachability().internetConnectionStatus() == DMONetworkStatus.NotReachable) {
                new AlertDialog.Builder(Activity.current())
                    .setTitle("Connection Required")
                    .setMessage("An Internet connection is required to Like a track.")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            } else {
            	// The active background is set on every online press, repeats included.
            	findViewById(R.id.like_button).setBackgroundResource(R.drawable.post_game_like_button_active_2x);
                if (!likedAlready) {
                    TTRConnection.connection().submitLikeTrackAndTrack(CSPerson.localPerson(), track);
                    likedAlready = true;
                } else {
                    new AlertDialog.Builder(Activity.current())
                    .setTitle("Thanks")
                    .setMessage("You've already liked this track.")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
                }
            }
        } else if (R.id.retry_button == vId) { 
            Activity.current().finish();
            // Restarts through the taptapcore RootViewController, while play more uses the static
            // call on the frontend RootViewController below.
            RootViewController.getInstance().restartGame();
        } else if (R.id.play_more_button == vId) {
            Activity.current().finish();
            // Starts a one-player normal game.
            com.zaldetia.taptapcore.frontend.root.RootViewController.startGameWithNumberOfPlayersAndGameType(1,
                    RootViewController.TTRGameType.kNormalGameType.ordinal());
        }
    }
    
}
