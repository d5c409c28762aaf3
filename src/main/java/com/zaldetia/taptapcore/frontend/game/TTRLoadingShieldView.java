/*
 * A layout overlay shown while a track loads: show fills the inflated views with the track's theme
 * background, artwork, title, artist and duration, and hide fades and slides the children away,
 * then hides the whole view. show expects the settings dictionary to hold a TTRTrack under "track"
 * and a level under "level".
 */
package com.zaldetia.taptapcore.frontend.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratefen.ios.foundation.NSDictionary;
import com.tortelix.taptapcore.TTRTheme;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;

public class TTRLoadingShieldView extends RelativeLayout {

	public TTRLoadingShieldView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates the layout into this view itself, so the ids used by show and hide are found
		// among its children.
		inflater.inflate(R.layout.loading_shield_view, this, true);		
	}

	public void show(NSDictionary settings) { // track:TTRTrack level:Integer

		TTRTrack track = (TTRTrack)settings.get("track");
		Integer difficultyLevel = settings.integerForKey("level");

		ImageView themeImageView = (ImageView) findViewById(R.id.theme_background);
		TTRTheme theme = track.themeForDifficultyLevel(difficultyLevel);
		// Falls back to the default theme when the track has none for this level; if that is also
		// null, the background keeps its current image.
		if (theme == null)
			theme = TTRTheme.defaultTheme();

		if (theme != null)
			themeImageView.setImageBitmap(theme.defaultBackgroundWithSettings());

		ImageView albumArtImageView = (ImageView) findViewById(R.id.album_art);
		albumArtImageView.setImageBitmap(track.getArtworkBitmap());
		
		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(track.getTitle());

		TextView artistTextView = (TextView) findViewById(R.id.artist);
		// The duration in seconds is split into minutes and seconds; for example 185.0 gives
		// "3:05m", from 185 / 60 truncated to 3 and 185 % 60 = 5.
		artistTextView.setText(String.format("by %s (%d:%02dm)",
				track.getArtist(),
				(int)(track.getAudioFileDuration() / 60.0),
				(int)(track.getAudioFileDuration() % 60.0)));
	}

	public void hide() {

		// These two views are hidden at once instead of being animated with the other children.
		findViewById(R.id.theme_background).setVisibility(INVISIBLE);
		findViewById(R.id.progress).setVisibility(INVISIBLE);

		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(2000);
		set.addAnimation(animation);
		// Moves each child 200 pixels up while it fades, with both parts lasting 2 seconds.
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, -200.0f);
		animation.setDuration(2000);
		set.addAnimation(animation);
		// The listener sits on the layout animation, which ends after the last child's. The whole
		// view is then hidden.
		setLayoutAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				
				TTRLoadingShieldView.this.setVisibility(INVISIBLE);
			}

			@Override public void onAnimationRepeat(Animation arg0) {}
			@Override public void onAnimationStart(Animation arg0) {}
		});
		
		LayoutAnimationController controller =
				new LayoutAnimationController(set, 1.0f);
		controller.setInterpolator(new AccelerateDecelerateInterpolator());
		

		setLayoutAnimation(controller);
	}
}
