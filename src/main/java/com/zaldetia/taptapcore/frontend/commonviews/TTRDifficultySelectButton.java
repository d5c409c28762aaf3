package com.zaldetia.taptapcore.frontend.commonviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.tortelix.taptaprevenge4.R;

/**
 * One difficulty's button with its accuracy bars and best score. The button is a direct child,
 * so a click handler finds this view, and so the difficulty, as the button's parent.
 */
public class TTRDifficultySelectButton extends RelativeLayout {
	public TTRDifficultySelectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.difficulty_select_button, this, true);
	}
}
