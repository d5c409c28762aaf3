/*
 * Lays out four narrow accuracy indicators, one per difficulty from easy to extreme, and lets a
 * caller set a single indicator by its 1-based difficulty.
 */
package com.zaldetia.taptapcore.frontend.commonviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.tortelix.taptaprevenge4.R;

public class TTRAchievementGridView extends RelativeLayout {
	private final TTRAccuracyIndicatorView[] accuracyIndicatorViews;

	public TTRAchievementGridView(Context context) {
		this(context, null);
	}

	public TTRAchievementGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TTRAchievementGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.achievement_grid_view, this, true);
		accuracyIndicatorViews = new TTRAccuracyIndicatorView[] {
				(TTRAccuracyIndicatorView)findViewById(R.id.indicator_easy),
				(TTRAccuracyIndicatorView)findViewById(R.id.indicator_medium),
				(TTRAccuracyIndicatorView)findViewById(R.id.indicator_hard),
				(TTRAccuracyIndicatorView)findViewById(R.id.indicator_extreme),
		};
		// Placeholder accuracies of 0, 25, 50 and 75 leave the easy indicator blank and give the
		// others the second to fourth bar images.
		for (int i = 0; i < accuracyIndicatorViews.length; ++i) {
			accuracyIndicatorViews[i].setAccuracy(TTRAccuracyIndicatorView.Mode.Narrow, (i * 25));
		}
	}

	public void setAchievementLevelAndAccuracy(final int difficulty, final float accuracy) {
		// Difficulty 1 to 4 maps to indices 0 to 3 in the order the array was filled; any other
		// value throws ArrayIndexOutOfBoundsException.
		accuracyIndicatorViews[difficulty - 1].setAccuracy(TTRAccuracyIndicatorView.Mode.Narrow, accuracy);
	}
}
