/*
 * Base for the Live activities. onStart calls beginLoadingContent only when loading has neither
 * finished nor begun. onDestroy removes this activity from the notification center and resets both
 * flags. The class also offers a shared retry popup and no-op title and menu hooks for subclasses.
 */
package com.tortelix.ttr;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.quaredor.orbital.util.Selector;
import com.zaldetia.taptapcore.frontend.live.TTRLiveConnection;

public abstract class TTRLiveParentActivity extends Activity {

	protected boolean contentLoaded = false;
	protected boolean contentLoadHasBegun = false;

    @Override
    protected void onStart() {
        super.onStart();
        // The first onStart starts loading and sets contentLoadHasBegun. Later onStart calls, for
        // example after returning from another screen, skip loading.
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
	    // Resolves the string resource through the application context, then hands it to the
	    // String overload.
	    setNavigationTitle(getApplicationContext().getString(titleID));
	}

	/**
	 * Does nothing here, although the Live screens call it.
	 */
	protected void setNavigationTitle(String title) {
	}

	protected String loadingButtonText() {
		return "Loading...";
	}

	/**
	 * Tells the player what failed: "Try again" calls the retry selector on this activity, "OK"
	 * leaves the screen.
	 */
	protected void displayTryAgainPopupForNotification(NSNotification notification, final Selector retrySelector) {
		// The dialog cannot be cancelled, so the player must choose between retrying and leaving.
		// The selector is invoked on this activity, so it must name a method of the subclass.
		new AlertDialog.Builder(this)
				.setTitle("Tortelix Live")
				.setMessage(TTRLiveConnection.TTRLiveGetErrorDescription(notification.object()))
				.setCancelable(false)
				.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						retrySelector.invoke(TTRLiveParentActivity.this);
					}
				})
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.create().show();
	}
	
	/**
	 * Does nothing here.
	 */
	public void popMenu() {
	}
}
