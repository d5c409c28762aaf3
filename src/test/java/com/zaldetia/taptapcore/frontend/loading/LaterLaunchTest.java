/*
 * Covers two launches after the process has started. A launcher intent that carries a bounce
 * intent in TTRLoadingActivity.EXTRA_BOUNCE_INTENT ends on the TTLocalFileViewActivity that the
 * bounce names. Once home has shown and every screen is finished, a further launch finishes its
 * own activity at once and brings home up.
 */
package com.zaldetia.taptapcore.frontend.loading;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.dratefen.android.Application;
import com.zaldetia.taptapcore.frontend.commonviews.TTLocalFileViewActivity;
import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launches in a process that has already started up. */
@RunWith(RobolectricTestRunner.class)
public class LaterLaunchTest extends StartScenario {
	@Test
	public void laterLaunchesGoHomeOrWhereTheBounceIntentSays() throws Exception {
		serve(DATA);
		Intent bounce = new Intent(Application.instance(), TTLocalFileViewActivity.class)
				.putExtra("com.zaldetia.taptapcore.frontend.commonviews.extra.URL", "ttr4cmd://pages/home#home");
		Intent launcher = Application.instance().getPackageManager().getLaunchIntentForPackage(Application.instance().getPackageName());
		host.start(new Intent(launcher).putExtra(TTRLoadingActivity.EXTRA_BOUNCE_INTENT, bounce));
		assertTrue(host.front() instanceof TTLocalFileViewActivity);

		host.launch();
		host.runUntil(TTRHomeViewActivity.class, 60000);
		host.finishAll();
		Activity again = host.launch();
		// The loading activity of this later launch finishes at once.
		assertTrue(again.isFinishing());
		assertTrue(host.front() instanceof TTRHomeViewActivity);
	}
}
