package com.dratefen.ios.uikit;

import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.dratefen.android.Application;

public class UIScreen {
	private static final UIScreen mainScreen = new UIScreen();

	public static UIScreen mainScreen() {
		return mainScreen;
	}

	/**
	 * The whole display in pixels, status bar included. It needs no activity, so any thread may
	 * ask.
	 */
	public Rect applicationFrame() {
		DisplayMetrics metrics = Application.instance().getResources().getDisplayMetrics();
		return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
	}
}
