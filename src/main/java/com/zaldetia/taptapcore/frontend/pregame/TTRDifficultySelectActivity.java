/*
 * Lets the player pick a game type and a difficulty for one track, then starts the game through
 * RootViewController. onCreate reads the track from the EXTRA_TRACK intent extra, fills the art,
 * title and info views, and wires the game-type radio group. onStart reloads the same track from
 * the local database and decorates the four difficulty buttons with a background, best accuracy
 * and best score. A radio change enables only the buttons for difficulties the track has. A click
 * maps the button's parent id to a difficulty level and the checked radio id to a game type.
 */
package com.zaldetia.taptapcore.frontend.pregame;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dratefen.android.Activity;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.commonviews.TTRAccuracyIndicatorView;
import com.zaldetia.taptapcore.frontend.commonviews.TTRDifficultySelectButton;
import com.tortelix.taptapcore.RootViewController;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;

public class TTRDifficultySelectActivity extends Activity implements
        RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Key for the serialized TTRTrack that the launching activity puts in the intent.
     */
    public static final String EXTRA_TRACK = "com.zaldetia.taptapcore.frontend.commonviews.extra.URL";
    private TTRTrack track;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must hold a TTRTrack; fillTrackView and the database lookup in onStart both
        // dereference it.
        track = (TTRTrack) getIntent().getSerializableExtra(EXTRA_TRACK);
        setContentView(R.layout.difficulty_select_activity);

        fillTrackView(track, R.id.album_art_view, R.id.title_text_view,
                R.id.info_text_view);

        RadioGroup group = (RadioGroup) findViewById(R.id.game_type);
        group.setOnCheckedChangeListener(this);
        // When this changes the checked button, the listener runs and enables or disables the
        // difficulty buttons for this track.
        group.check(R.id.one_player_button);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // update difficulty buttons
        track = TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID(
                track.getUniqueID());

        // Index 0 is padding, so indexes 1 to 4 match the loop counter, which is also passed as
        // the difficulty level to the track's best-score and best-accuracy lookups.
        final int[] buttonIds = { 0, R.id.easy_button, R.id.medium_button,
                R.id.hard_button, R.id.extreme_button };
        final int[] buttonDrawableIds = { 0, R.drawable.button_easy,
                R.drawable.button_medium, R.drawable.button_hard,
                R.drawable.button_extreme };
        for (int i = 1; i <= 4; i++) {
            final TTRDifficultySelectButton diffButton = (TTRDifficultySelectButton) findViewById(buttonIds[i]);
            if (diffButton == null) {
                continue;
            }
            // The clickable Button sits inside each TTRDifficultySelectButton; onClick relies on
            // this nesting to find the difficulty through the button's parent.
            final Button button = (Button) diffButton
                    .findViewById(R.id.difficulty_select_button);
            if (button != null) {
                button.setOnClickListener(this);
                button.setBackgroundResource(buttonDrawableIds[i]);
            }
            final TTRAccuracyIndicatorView indicator = (TTRAccuracyIndicatorView) diffButton
                    .findViewById(R.id.indicator_difficulty_select);
            if (indicator != null) {
                // The stored accuracy is a fraction and is scaled here to a percentage.
                indicator.setAccuracy(TTRAccuracyIndicatorView.Mode.Wide,
                        track.bestAccuracyForDifficultyLevel(i) * 100f);
            }
            final TextView scoreAndAccuracy = (TextView) diffButton
                    .findViewById(R.id.score_and_accuracy_difficulty_select);
            if (scoreAndAccuracy != null) {
                final int score = track.bestScoreForDifficultyLevelUsingShakes(i, 
                        TTRAppDelegate.sharedDelegate().hasShakes());
                // Rounds half up to a whole percent: 0.876 gives 87.6 + 0.5 = 88.1, which is cast
                // to 88.
                final int accuracy = (int)(track.bestAccuracyForDifficultyLevel(i) * 100f + 0.5f);
                String sa = "";
                if (score != 0) {
                    // With score 12345 and accuracy 88 this gives "12,345" on one line and "@ 88%"
                    // below it, grouped by the default locale; a score of 0 leaves the text empty.
                    sa = String.format("%,d\n@ %d%%", score, accuracy);
                }
                scoreAndAccuracy.setText(sa);
            }
        }
    }

    private void fillTrackView(TTRTrack track, int albumArtViewID,
            int titleTextViewID, int infoTextViewID) {
        // These lookups are not null-checked, so the layout must contain all three views.
        ImageView albumArtView = (ImageView) findViewById(albumArtViewID);
        TextView titleTextView = (TextView) findViewById(titleTextViewID);
        TextView infoTextView = (TextView) findViewById(infoTextViewID);
        Bitmap artworkBitmap = track.getArtworkBitmap();
        if (artworkBitmap != null) {
            albumArtView.setImageBitmap(artworkBitmap);
        } else {
            // Falls back to the app icon when the track has no artwork.
            albumArtView.setImageResource(R.drawable.icon_15x);
        }
        titleTextView.setText(track.getTitle());
        infoTextView.setText(track.getTrackInfoString(track));
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each radio change checks all four buttons again; the result depends only on the track,
        // not on which game type is checked.
        enable(R.id.easy_button);
        enable(R.id.medium_button);
        enable(R.id.hard_button);
        enable(R.id.extreme_button);
    }
    
    private void enable(int viewId) {
        TTRDifficultySelectButton diffButton = (TTRDifficultySelectButton) findViewById(viewId);
        if (diffButton == null) {
            return;
        }
        final Button button = (Button) diffButton.findViewById(R.id.difficulty_select_button);
        if (button != null) {
            // getDifficultyLevel maps the container id to a level, so the button is disabled when
            // the track lacks that difficulty.
            boolean enabled = track.hasDifficultyLevel(getDifficultyLevel(viewId));
            button.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        RadioGroup group = (RadioGroup)findViewById(R.id.game_type);
        RootViewController.TTRGameType gameType = getGameType(group.getCheckedRadioButtonId());

        // v is the inner Button; its parent carries the easy, medium, hard or extreme id that
        // identifies the difficulty.
        View parent = (View) v.getParent();
        int difficultyLevel = getDifficultyLevel(parent.getId());

        RootViewController.getInstance().startGame(gameType, track, difficultyLevel);
    }

    private RootViewController.TTRGameType getGameType(int radioButtonId) {
        // Any id other than arcade_button, including -1 for no selection, yields the normal game
        // type.
        RootViewController.TTRGameType result = RootViewController.TTRGameType.kNormalGameType;
        if (radioButtonId == R.id.one_player_button) {
            result = RootViewController.TTRGameType.kNormalGameType;
        } else if (radioButtonId == R.id.arcade_button) {
            result = RootViewController.TTRGameType.kArcadeGameType;
        }
        return result;
    }

    private int getDifficultyLevel(int parentButtonId) {
        // Unrecognized ids fall back to easy.
        int result = TTRTrack.EASY_DIFFICULTY;
        if (parentButtonId == R.id.easy_button) {
            result = TTRTrack.EASY_DIFFICULTY;
        } else if (parentButtonId == R.id.medium_button) {
            result = TTRTrack.MEDIUM_DIFFICULTY;
        } else if (parentButtonId == R.id.hard_button) {
            result = TTRTrack.HARD_DIFFICULTY;
        } else if (parentButtonId == R.id.extreme_button) {
            result = TTRTrack.EXTREME_DIFFICULTY;
        }
        return result;
    }

    @Override
    public String group() {
        return "Difficulty";
    }
}
