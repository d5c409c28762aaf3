/*
 * Shows a titled seek bar whose position, from 0 to maximum, is displayed as a speed factor and
 * saved to shared preferences under the preference key. The view is built in code once and then
 * cached. onSetInitialValue seeds oldValue, which gives the bar its starting position when the
 * view is created. Each drag step updates value and the label after passing the change listener,
 * and lifting the finger writes value to storage.
 */
package com.tortelix.ttr.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Shared by every instance; it is both the bar's maximum and the upper clamp in validateValue.
	 */
	public static int maximum=15;
	public static int interval=1;
	private SeekBar bar;
	private TextView textView;
	private LinearLayout layout;
	/**
	 * Latest rounded position; this is what onStopTrackingTouch persists.
	 */
	private int value=5;
	/**
	 * Last accepted raw position, restored when the change listener rejects a move; it only ever
	 * holds whole numbers.
	 */
	private float oldValue=1f;

	public SeekBarPreference(Context context) {
		super(context);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		// The first call builds and caches the layout; later calls return the same view and ignore
		// convertView.
		return layout==null?onCreateView(parent):layout;
	}

	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		super.onDependencyChanged(dependency, disableDependent);
		// textView and bar are created together with layout, so this guard covers them too; before
		// the view exists there is nothing to update.
		if (layout!=null) {
			textView.setEnabled(!disableDependent);
			bar.setEnabled(!disableDependent);
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		Log.d("TTR", "SeekBarPreference.onCreateView");
		layout=new LinearLayout(getContext());
		LayoutParams textParams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.gravity=Gravity.LEFT;
		textParams.weight=1;

		LayoutParams barParams=new LayoutParams(300, LayoutParams.WRAP_CONTENT);
		barParams.gravity=Gravity.CENTER;

		LayoutParams imageParams=new LayoutParams(65, LayoutParams.WRAP_CONTENT);
		imageParams.gravity=Gravity.CENTER;

		layout.setPadding(15, 5, 10, 5);
		layout.setOrientation(LinearLayout.VERTICAL);

		bar=new SeekBar(getContext());
		bar.setMax(maximum);
		// ProgressBar clamps progress to its max, so a persisted 50 shows as 15.
		bar.setProgress((int)oldValue);
		bar.setLayoutParams(barParams);
		bar.setOnSeekBarChangeListener(this);
		bar.setPadding(15, 5, 15, 5);

		textView=new TextView(getContext());
		textView.setText(getTitle()+" "+convert(bar.getProgress()));
		Log.d("TTR", "Recreated");
		textView.setTextSize(22);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.LEFT);
		textView.setLayoutParams(textParams);

		layout.addView(textView);
		layout.addView(bar);
		layout.setId(android.R.id.widget_frame);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		Log.d("TTR", "SeekBarPreference.onBindView");
		super.onBindView(view);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Log.d("TTR", "SeekBarPreference.onProgressChanged");
		// With interval 1 this equals progress; with interval 2, progress 7 gives round(3.5)=4,
		// that is 8.
		value=Math.round(((float)progress)/interval)*interval;

		// A veto puts the bar back at the last accepted position and leaves the label unchanged.
		if (!callChangeListener(value)) {
			seekBar.setProgress((int)oldValue);
			return;
		}

		seekBar.setProgress(value);

		// Stores the raw progress, not the rounded value.
		oldValue=progress;

		textView.setText(getTitle()+" "+convert(value));
	}

	// Maps the progress to a speed factor: progress 0 is 0.5x, each step adds 0.1x.
	public static float convertValue( int progress ) {
		// For example, progress 5 gives 1.0 and the maximum, 15, gives 2.0.
		return ( progress+5 )/10.0f;
	}

	private String convert(int value) {
		return convertValue(value)+"x";
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only this step writes storage, committing synchronously; notifyChanged then asks the
		// list to refresh.
		updatePreference(value);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// Falls back to 50 when the attribute is absent, which validateValue then clamps to 15.
		int dValue=ta.getInt(index, 50);
		return validateValue(dValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// A restored value is used unclamped, with 50 if nothing was stored; otherwise the already
		// clamped default is saved first.
		int temp=restoreValue?getPersistedInt(50):(Integer)defaultValue;
		if(!restoreValue)
			persistInt(temp);
		oldValue=temp;
	}

	private int validateValue(int value) {
		// Clamps to 0..maximum, so 16 becomes 15 and -3 becomes 0; the rounding branch only
		// applies when interval is above 1.
		if (value > maximum)
			value=maximum;
		else if (value < 0)
			value=0;
		else if (value % interval != 0)
			value=Math.round(((float)value)/interval)*interval;

		return value;
	}

	private void updatePreference(int newValue) {
		SharedPreferences.Editor editor=getEditor();
		editor.putInt(getKey(), newValue);
		editor.commit();
	}
}
