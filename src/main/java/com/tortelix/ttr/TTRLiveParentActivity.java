package com.tortelix.ttr;

import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.quaredor.orbital.util.Selector;
import com.zaldetia.taptapcore.frontend.live.TTRLiveConnection;

/**
 * Base for Live screens. Content loading starts once per activity lifetime.
 */
public abstract class TTRLiveParentActivity extends Activity {

	protected boolean contentLoaded = false;
	protected boolean contentLoadHasBegun = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Loading begins only on the first onStart; later restarts skip it until onDestroy clears
        // the flags.
        if (!contentLoaded) {
            if (!contentLoadHasBegun) {
                beginLoadingContent();
            }
            contentLoadHasBegun = true;
        }
    }

    protected abstract void beginLoadingContent();

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// In case of context retain - remove any observers.
		NSNotificationCenter.defaultCenter().removeObserver(this);

		contentLoadHasBegun = false;
		contentLoaded = false;
	}

	protected void setNavigationTitle(int titleID) {
	    setNavigationTitle(getApplicationContext().getString(titleID));
	}

	protected void setNavigationTitle(String title) {
	}

	protected String loadingButtonText() {
		return "Loading...";
	}

	protected void displayTryAgainPopupForNotification(NSNotification notification, Selector retrySelector) {
		TTRLiveConnection.TTRLiveGetErrorDescription(notification.object());
	}
	
	public void popMenu() {
	}
}
