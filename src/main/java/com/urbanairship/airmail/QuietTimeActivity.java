/*
 * Edits quiet-time settings with an on/off checkbox and two time pickers. onStart loads the stored
 * flag and hour and minute values into the widgets each time the screen becomes visible. onStop
 * saves the widget values back to the shared preferences in one commit. Edits therefore take
 * effect when the screen is left rather than on each change.
 */
package com.urbanairship.airmail;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TimePicker;

public class QuietTimeActivity extends Activity {

	TimePicker startTime;
	TimePicker endTime;
	CheckBox enabled;

	UAShared mixin = UAShared.get();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Window w = getWindow();
		// A window feature must be requested before setContentView; the icon drawable for it is
		// set after the layout is in place.
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.quiet_time_dialog);
		
		startTime = (TimePicker)findViewById(R.id.start_time);
		endTime = (TimePicker)findViewById(R.id.end_time);
		enabled = (CheckBox)findViewById(R.id.quiet_time_enabled);
		
		// Both pickers follow the device's 12- or 24-hour setting.
		startTime.setIs24HourView(DateFormat.is24HourFormat(this));
		endTime.setIs24HourView(DateFormat.is24HourFormat(this));
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_time);
	}
	
	/**
	 * When the activity is about to be shown, set the UI to reflect the currently set
	 * times in the applications settings object.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// A missing key reads as disabled.
		enabled.setChecked(mixin.prefs().getBoolean("UAQuietTimeEnabled", false));

		// Holds start hour, start minute, end hour and end minute in that order; -1 in a slot
		// leaves that picker value unchanged.
		Integer[] quietTimeTuple = mixin.fetchQuietTimeSettings();
		
		int startHr = quietTimeTuple[0];
		int startMin = quietTimeTuple[1];
		int endHr = quietTimeTuple[2];
		int endMin = quietTimeTuple[3];
		
		if (startHr != -1) startTime.setCurrentHour(startHr);
		if (startMin != -1) startTime.setCurrentMinute(startMin);
		
		if (endHr != -1) endTime.setCurrentHour(endHr);
		if (endMin != -1) endTime.setCurrentMinute(endMin);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// All five keys go out in one commit. A change to any of them reaches
		// MainListActivity's listener, which refreshes its status text.
		SharedPreferences.Editor prefEdit = mixin.prefs().edit();
		prefEdit.putBoolean("UAQuietTimeEnabled", enabled.isChecked());
		prefEdit.putInt("UAQuietTimeStartHour", startTime.getCurrentHour());
		prefEdit.putInt("UAQuietTimeStartMinute", startTime.getCurrentMinute());
		prefEdit.putInt("UAQuietTimeEndHour", endTime.getCurrentHour());
		prefEdit.putInt("UAQuietTimeEndMinute", endTime.getCurrentMinute());
		prefEdit.commit();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
