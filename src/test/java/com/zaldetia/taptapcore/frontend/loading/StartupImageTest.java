/*
 * Starts the program twice and restarts the process after each start, waiting for home and then
 * five more seconds each time. It then checks the startup image URL stored in user defaults. A
 * third start's loading screen shows the image, checked by its width of 40.
 */
package com.zaldetia.taptapcore.frontend.loading;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The startup image that bootup names shows on a later start. */
@RunWith(RobolectricTestRunner.class)
public class StartupImageTest extends StartScenario {
	@Test
	public void startupImageFromBootupShowsOnTheNextStart() throws Exception {
		serve(DATA);
		for (int start = 1; start <= 2; start++) {
			host.launch();
			host.runUntil(TTRHomeViewActivity.class, 60000);
			host.run(5000);
			// restartProcess begins a new process from the Application class, so the next launch
			// sees only what was stored.
			host.restartProcess(Application.class);
		}
		assertEquals("http://services.ttr4.invalid/images/startup.png",
				NSUserDefaults.standardUserDefaults().stringForKey("kTTRStartupImageURLString"));
		Activity loading = host.launch();
		host.run(1200);
		ImageView splash = (ImageView) loading.findViewById(R.id.startup_image_view);
		assertEquals(40, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());
	}
}
