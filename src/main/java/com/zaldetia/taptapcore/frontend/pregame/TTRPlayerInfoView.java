/*
 * Shows the local person's avatar, level, XP text, coins, credits, next-level hints and a level
 * progress bar. update() fills every view from CSPerson.localPerson(). The constructor calls it
 * once, and the hosting activity can call it again to refresh. setText turns missing text into an
 * empty string.
 */
package com.zaldetia.taptapcore.frontend.pregame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratefen.android.Application;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.widget.TTRImageView;

public class TTRPlayerInfoView extends RelativeLayout implements
        View.OnClickListener {

    public TTRPlayerInfoView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.player_info_view, this, true);
        View avatar = findViewById(R.id.avatar);
        avatar.setOnClickListener(this);
        update();
    }

    public void update() {
        final CSPerson person = CSPerson.localPerson();
        // With no local person, every view keeps its current content.
        if (person != null) {
            Resources res = Application.instance().getResources();
            Drawable defaultImage = res.getDrawable(R.drawable.cs_avatar_placeholder);
            TTRImageView image = (TTRImageView) findViewById(R.id.avatar);
            image.setImageWithURL(person.getSmallAvatarURL(), defaultImage);

            String levelText = "Level " + person.getLevel();
            setText(R.id.level_text, levelText);
            setText(R.id.xp_text, person.getProgress());

            // Concatenating with "" converts the numeric totals to text.
            String coins = person.getTotalCoins() + "";
            setText(R.id.coins_text, coins);

            String credits = person.getCredits() + "";
            setText(R.id.credits_text, credits);

            setText(R.id.next_level1_text, person.getNextText1());
            setText(R.id.next_level2_text, person.getNextText2());

            // The bar is only updated when both thresholds are known; the Integer values are
            // unboxed after this check.
            if (person.getPointsNeededForCurrentLevel() != null && person.getPointsNeededForNextLevel() != null) {
                int curPointValue = person.getPointsNeededForCurrentLevel();
                int nextLevelPointValue = person.getPointsNeededForNextLevel();
                float numerator = (float)(person.getPoints() - curPointValue);
                // Progress within the current level: 1000 points needed for this level, 1500 for
                // the next and 1250 points held gives 250 / 500 = 0.5, shown as 50.
                float denominator = (float)(nextLevelPointValue - curPointValue);
                float percent = 0.0f;
                // no progress when both levels need the same points
                if (denominator != 0.0f) {
                    percent = numerator / denominator;
                }
                // Caps at a full bar when the points exceed the next level's threshold.
                if (percent > 1.0f) {
                    percent = 1.0f;
                }
                ProgressBar bar = (ProgressBar) findViewById(R.id.xp_progress);
                bar.setMax(100);
                bar.setProgress((int)(percent * 100.0f));    
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Missing views are skipped, and null text clears the field.
     */
    private void setText(int id, String text) {
        final TextView textView = (TextView) findViewById(id);
        if (textView != null) {
            if (text == null) {
                textView.setText("");
            } else {
                textView.setText(text);
            }
        }
    }

}
