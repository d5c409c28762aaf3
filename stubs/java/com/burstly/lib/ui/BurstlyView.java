/*
 * Stand-in for the Burstly ad SDK's banner: a plain text view that, once an ad is requested,
 * shows the zone it was asked for, and hides it when the activity is hidden or the view destroyed.
 */
package com.burstly.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class BurstlyView extends TextView {
	private String zoneId;

	public BurstlyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPublisherId(String publisherId) {
	}

	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	public void setDefaultSessionLife(int seconds) {
	}

	public void setBurstlyViewId(String viewId) {
	}

	public void sendRequestForAd() {
		setText("Ad: zone " + zoneId);
		setVisibility(View.VISIBLE);
	}

	public void onShowActivity() {
		setVisibility(zoneId == null ? View.GONE : View.VISIBLE);
	}

	public void onHideActivity() {
		setVisibility(View.GONE);
	}

	public void destroy() {
		zoneId = null;
		setText("");
	}
}
