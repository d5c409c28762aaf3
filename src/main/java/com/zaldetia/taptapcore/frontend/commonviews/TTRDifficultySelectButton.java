package com.zaldetia.taptapcore.frontend.commonviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tortelix.taptaprevenge4.R;

/**
 * One difficulty's button with its accuracy bars and best score. The button is a direct child,
 * so a click handler finds this view, and so the difficulty, as the button's parent. The button
 * shows this view's android:text.
 */
public class TTRDifficultySelectButton extends RelativeLayout {
	public TTRDifficultySelectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.difficulty_select_button, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		((Button) findViewById(R.id.difficulty_select_button)).setText(a.getText(0));
		a.recycle();
	}
}
