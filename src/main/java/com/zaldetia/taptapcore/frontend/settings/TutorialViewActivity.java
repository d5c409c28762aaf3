/*
 * Activity that only shows the tutorial layout.
 */
package com.zaldetia.taptapcore.frontend.settings;

import android.os.Bundle;

import com.dratefen.android.Activity;
import com.tortelix.taptaprevenge4.R;

public class TutorialViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_view_activity);
	}
}
