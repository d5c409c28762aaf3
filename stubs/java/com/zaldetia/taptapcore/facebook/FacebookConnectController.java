/*
 * Stand-in for the Facebook sign-in and feed controller. The social SDK cannot be had here: the
 * player is never signed in (only a test may say otherwise, through the private loggedIn), so the
 * login panel only says so, and nothing is published.
 */
package com.zaldetia.taptapcore.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.dratefen.ios.foundation.NSDictionary;

public class FacebookConnectController {
	public enum FBConnectState {
		NotLoggedIn, UserLoggedInLast
	}

	public interface OnDoneListener {
		void onDone();
	}

	private static final FacebookConnectController controller = new FacebookConnectController();
	private static boolean loggedIn = false;

	public static FacebookConnectController controller() {
		return controller;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public FBConnectState connectState() {
		return loggedIn ? FBConnectState.UserLoggedInLast : FBConnectState.NotLoggedIn;
	}

	public void showLoginPanel(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("Facebook")
				.setMessage("Facebook sign-in is not available.")
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void logoutFromFacebook(Activity activity) {
		loggedIn = false;
	}

	public void publishFeed(Activity activity, Bundle params, OnDoneListener listener) {
	}

	public void publishFeed(Activity activity, NSDictionary message, OnDoneListener listener) {
	}
}
