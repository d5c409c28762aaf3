/*
 * Picks one of four bar images from an accuracy percentage, with Wide mode using the track-bar set
 * and Narrow the plain set; every constructor routes through setAccuracy, so a new view starts in
 * Wide mode at 90.
 */
package com.zaldetia.taptapcore.frontend.commonviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tortelix.taptaprevenge4.R;

public class TTRAccuracyIndicatorView extends ImageView {

	public enum Mode {
		Narrow,
		Wide;
	}

	private static final int[] TRACK_BARS_IDS = { R.drawable.indicator_track_bars_1_2x, R.drawable.indicator_track_bars_2_2x, R.drawable.indicator_track_bars_3_2x, R.drawable.indicator_track_bars_4_2x };

	private static final int[] BARS_IDS = { R.drawable.indicator_bars_1_2x, R.drawable.indicator_bars_2_2x, R.drawable.indicator_bars_3_2x, R.drawable.indicator_bars_4_2x };

	public TTRAccuracyIndicatorView(Context context) {
		this(context, null);
	}

	public TTRAccuracyIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TTRAccuracyIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAccuracy(Mode.Wide, 90f);
	}

	public void setAccuracy(final Mode mode, final float accuracy) {
		setImageDrawable(null);
		final int accy = (int)accuracy;
		// The value is truncated first, so 0.9 leaves the view empty, as does anything over 100.
		if (accy > 0 && accy <= 100) {
			// Steps of 25 are clamped to index 3: 24 gives 0, 90 gives 3, and 100 gives 4, then 3.
			final int section = Math.min(3, accy / 25);
			setImageResource((mode == Mode.Wide ? TRACK_BARS_IDS : BARS_IDS)[section]);
		}
	}
}
