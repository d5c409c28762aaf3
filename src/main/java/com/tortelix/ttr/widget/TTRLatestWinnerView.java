/*
 * Shows the latest winner's name, score, percent, streak, experience, coins and avatar from a
 * dictionary inside an inflated layout. The constructor finds the child views once and then passes
 * null to setLatestWinner, so the view starts collapsed. Each later call either fills the fields
 * and expands, or collapses on null.
 */
package com.tortelix.ttr.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSString;
import com.tortelix.taptaprevenge4.R;

public class TTRLatestWinnerView extends RelativeLayout {
    private final TTRImageView avatarView;
    private final TextView nameView, scoreView, percentView, streakView, expView, coinsView;
    /**
     * Loaded once in the constructor and passed with every avatar URL to the image view.
     */
    private final Drawable missingAvatarLarge;

    public TTRLatestWinnerView(Context context) {
        this(context, null);
    }

    public TTRLatestWinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.latest_winner_view, this, true);
        avatarView = (TTRImageView)findViewById(R.id.winner_avatar_view);
        nameView = (TextView)findViewById(R.id.winner_name);
        scoreView = (TextView)findViewById(R.id.winner_score);
        percentView = (TextView)findViewById(R.id.winner_percent);
        streakView = (TextView)findViewById(R.id.winner_streak);
        expView = (TextView)findViewById(R.id.winner_exp);
        coinsView = (TextView)findViewById(R.id.winner_coins);

        missingAvatarLarge = Application.instance().getResources().getDrawable(R.drawable.missing_avatar_large);

        setLatestWinner(null);
    }

    /**
     * A null dictionary only collapses the view; the texts and avatar of the previous winner stay
     * in the hidden children. The name, percent, streak, experience, coins and avatar values are
     * cast to String, so each must be a string or absent.
     */
    public void setLatestWinner(NSDictionary latestWinner) {
        if (latestWinner != null) {
            nameView.setText((String)latestWinner.get("name"));
            scoreView.setText(NSString.commaSeparatedValue(latestWinner.stringForKey("score")));
            percentView.setText((String)latestWinner.get("percent"));
            streakView.setText((String)latestWinner.get("streak"));
            expView.setText((String)latestWinner.get("experience"));
            coinsView.setText((String)latestWinner.get("coins"));

            String imageURLString = (String)latestWinner.get("avatar");
            avatarView.setImageWithURL(imageURLString, missingAvatarLarge);
        }
        setExpanded(latestWinner != null);
    }

    public void setExpanded(boolean expanded) {
        // GONE rather than INVISIBLE, so a collapsed view takes no layout space.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
        }
    }

}
