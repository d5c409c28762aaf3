package com.tortelix.ttr.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dratefen.ios.foundation.NSUserDefaults;
import com.tortelix.taptapcore.RootViewController;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.AudioCalibration;

public class AudioCalibrationPreference extends Preference implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final int MAXIMUM = 1000;
    public static final int MINIMUM = -1000;
    public static final int INTERVAL = 5;
    

    private int currentValue = 0;

    // UI related variables
    private View rootView;
    private SeekBar seekBar;
    private TextView valueText;
    
    public AudioCalibrationPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.audio_calibration_preference);
    }

    public AudioCalibrationPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioCalibrationPreference(Context context) {
        this(context, null);
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        int defaultValue = a.getInt(index, 0);
        return validateValue(defaultValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        int temp;
        if (defaultValue != null) {
            temp = (Integer) defaultValue;
        } else {
            // Without a default, a fresh preference starts at no offset, 0 ms.
            temp = 0;
        }
        currentValue = validateValue(restoreValue ? getPersistedInt(temp) : temp);
        // Only a fresh default is written out; a restored value is already stored.
        if (restoreValue == false && shouldPersist()) {
            persistInt(currentValue);
        }
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // The view is built and bound once and then reused, so convertView is ignored and the
        // listeners stay attached to this one bar.
        if (rootView == null) {
            rootView = onCreateView(parent);
            onBindView(rootView);
        }
        return rootView;
    }
    
    /**
     * Binds the created View to the progress bar, text_view and buttons.
     */
    @Override
    protected void onBindView(View view) {
        Log.d("TTR", "AudioCalibrationPreference.onBindView");
        super.onBindView(view);
        
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        // The bar has 400 steps of 5 ms, so progress 0 is -1000 ms, 200 is 0 ms and 400 is 1000
        // ms; change this together with MAXIMUM, MINIMUM and INTERVAL.
        seekBar.setMax(400);  // (MAXIMUM - MINIMUM) / INTERVAL
        seekBar.setProgress(valueToProgress(currentValue));
        seekBar.setOnSeekBarChangeListener(this);
        
        valueText = (TextView) view.findViewById(R.id.value_text);
        updateValueText();
        
        Button calibrate = (Button) view.findViewById(R.id.calibrate);
        calibrate.setOnClickListener(this);
        Button reset = (Button) view.findViewById(R.id.reset);
        reset.setOnClickListener(this);
    }
    
    @Override
    protected View onCreateView(ViewGroup parent) {
        rootView = super.onCreateView(parent);
        return rootView;
    }
    
    public void onClick(View v) {
        // called when calibrate and reset buttons are clicked
        if (v.getId() == R.id.calibrate) {
            RootViewController.getInstance().startCalibrationGame();
        } else if (v.getId() == R.id.reset) {
            // Reset stores the device's own offset under Device mode and then reloads it through
            // updateAfterCalibration.
            AudioCalibration.setAudioOffsetMS(AudioCalibration.AudioCalibrationMode.Device,
                    AudioCalibration.getDeviceAudioOffsetMS());
            updateAfterCalibration();
        }
    }

    /**
     * Updates the value and seekBar based on the value set in AudioCalibration.
     * This should be called when the user finishes calibration.
     */
    public void updateAfterCalibration() {
        // Before the view exists, seekBar and valueText are null, so nothing is refreshed, not
        // even currentValue.
        if (rootView != null) {
            // save all settings
            NSUserDefaults.standardUserDefaults().synchronize();
            currentValue = validateValue(AudioCalibration.getAudioOffsetMS());
            seekBar.setProgress(valueToProgress(currentValue));
            updateValueText();
            // save settings
            AudioCalibration.setAudioOffsetMS(AudioCalibration.getAudioCalibrationMode(),
                    currentValue);
            notifyChanged();
        }
    }

    /**
     * Called when the seekBar value is changed; only changes made by the user
     * update the current value and the text.
    */
    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
        if (fromUser) {
            Log.d("TTR", "AudioCalibrationPreference.onProgressChanged");
            int newValue = validateValue(progressToValue(progress));
            // If a listener rejects the value, the bar moves back to the last accepted value.
            if (callChangeListener(newValue) == false) {
                s.setProgress(valueToProgress(currentValue));
            } else {
                currentValue = newValue;
                updateValueText();
            }
        } else {
            Log.d("TTR", "AudioCalibrationPreference.onProgressChanged - Ignored");
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Save the adjust value when user finish on change value.
     * Also update the AudioCalibration.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A finished drag always stores the offset under Manual mode, replacing any Device or
        // calibrated value.
        currentValue = validateValue(progressToValue(seekBar.getProgress()));
        updateValueText();
        
        AudioCalibration.setAudioOffsetMS(AudioCalibration.AudioCalibrationMode.Manual,
                currentValue);
        notifyChanged();
    }
    
    /***
     * Converts the currentValue to string, then update the text_view 
     */
    private void updateValueText() {
        valueText.setText(currentValue + "ms");
        Log.d("TTR", valueText.getText().toString());
        valueText.invalidate();
    }

    /**
     * Progress is one-to-one of currentValue, converting
     */
    private int valueToProgress(int value) {
        // Exact only for multiples of INTERVAL, so pass validated values. For example, 0 ms gives
        // (0 + 1000) / 5 = 200.
        return (value - MINIMUM) / INTERVAL;
    }

    /**
     * Progress is one-to-one of currentValue, reverse converting
     */
    private int progressToValue(int progress) {
        return progress * INTERVAL + AudioCalibrationPreference.MINIMUM;
    }

    /**
     * Checks and return a valid value, set to nearest interval
    */
    private int validateValue(int value) {
        // Ensure both sides of interval
        if (value > MAXIMUM) {
            value = MAXIMUM;
        } else if (value < MINIMUM) {
            value = MINIMUM;
        } else if (value % INTERVAL != 0) {
            // Rounds to the nearest 5 ms, with halves going up: 7 becomes 5, 8 becomes 10, -12
            // becomes -10 and -13 becomes -15. The bounds are multiples of 5, so the result stays
            // in range.
            value = Math.round(((float) value) / INTERVAL) * INTERVAL;
        }
        return value;
    }
}
