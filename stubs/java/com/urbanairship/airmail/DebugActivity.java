/*
 * Stand-in for the push service's debug screen, which only a debug build offers: it shows the
 * device's push id.
 */
package com.urbanairship.airmail;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class DebugActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("APID: " + UAShared.get().pushId());
		setContentView(text);
	}
}
