package com.dratefen.android;

import android.os.Bundle;

/**
 * Base of the settings screens. It counts in the app's foreground and live screens like
 * Activity, but cannot be Activity.current().
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {
	/**
	 * The name of the ad-zone group of this screen; null shows no ads.
	 */
	public String group() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity.created(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Activity.started();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Activity.resumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Activity.paused();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Activity.stopped();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Activity.destroyed(this);
	}
}
