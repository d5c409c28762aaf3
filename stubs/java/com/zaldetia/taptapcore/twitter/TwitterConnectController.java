/*
 * Stand-in for the Twitter sign-in and tweet controller. The social SDK cannot be had here: no
 * session is ever signed in, so a tweet is not sent and the listener is not called.
 */
package com.zaldetia.taptapcore.twitter;

import android.content.Context;
import android.os.Bundle;

public class TwitterConnectController {
	public interface OnDoneListener {
		void onDone();
	}

	private static final TwitterConnectController controller = new TwitterConnectController();

	public static TwitterConnectController controller() {
		return controller;
	}

	public void StartNewTwitterSession() {
	}

	public void tweet(Context context, Bundle params, OnDoneListener listener) {
	}
}
