/*
 * Stores an audio offset in milliseconds in NSUserDefaults, along with the mode that produced it.
 * init fills in the offset from a built-in per-device table unless the stored mode is Manual or
 * Automatic. getAudioOffsetMS reports the stored value only once a mode other than None has been
 * written. setAudioOffsetMS always writes both keys together, so the mode and the offset stay in
 * step.
 */
package com.tortelix.ttr;

import android.os.Build;
import android.util.Log;

import com.dratefen.ios.foundation.NSUserDefaults;

public class AudioCalibration {
	private static final String kTTRAudioCalibrationMode = "kTTRAudioCalibrationMode";
	public static final String kTTRAudioOffsetMS = "kTTRAudioOffsetMS";
	
	public enum AudioCalibrationMode {
		None,
		Device,
		Manual,
		Automatic
	}
	
	private static class DeviceAudioOffset {
		public DeviceAudioOffset(String manufacturer, String model, int offsetMS) {
			this.manufacturer = manufacturer;
			this.model = model;
			this.offsetMS = offsetMS;
		}
		public String manufacturer;
		public String model;
		public int offsetMS;
	};
	
	private static final DeviceAudioOffset[] deviceAudioOffsets = {
		new DeviceAudioOffset("Samsung", "SGH-T959", 200),
		new DeviceAudioOffset("samsung", "Nexus S", 145),
		new DeviceAudioOffset("HTC", "Nexus One", 250),
		new DeviceAudioOffset("Motorola", "Droid", 0),
	};
	

	public static void init() {
		// Only None or Device is overwritten, so calling init on every start refreshes a
		// table-derived offset but never replaces a Manual or Automatic one; for example, mode
		// None on a device missing from the table becomes mode Device with offset 0.
		if (AudioCalibration.getAudioCalibrationMode() == AudioCalibrationMode.None || AudioCalibration.getAudioCalibrationMode() == AudioCalibrationMode.Device) 
			AudioCalibration.setAudioOffsetMS(AudioCalibrationMode.Device, AudioCalibration.getDeviceAudioOffsetMS());		
	}
	
	public static AudioCalibrationMode getAudioCalibrationMode() {
		// valueOf throws IllegalArgumentException if the stored string is not exactly the name of
		// an enum constant.
		String value = NSUserDefaults.standardUserDefaults().stringForKey(kTTRAudioCalibrationMode);
		if (value != null)
			return AudioCalibrationMode.valueOf(value);
		else 
			return AudioCalibrationMode.None;
	}
	
	public static int getAudioOffsetMS() {
		int offset = 0;
		
		// In mode None any stored offset is ignored and 0 is returned.
		if (getAudioCalibrationMode() != AudioCalibrationMode.None) {
			Integer iValue =  NSUserDefaults.standardUserDefaults().integerForKey(kTTRAudioOffsetMS);
			if (iValue != null)
				offset = iValue.intValue();
		}
		
		return offset;
	}
	
	public static void setAudioOffsetMS(AudioCalibrationMode mode, int offset) {
		Log.d("TTR", "Set Audio Calibration: mode=" + mode + ", offset=" + offset);
		NSUserDefaults.standardUserDefaults().setIntegerForKey(offset, kTTRAudioOffsetMS);
		NSUserDefaults.standardUserDefaults().setStringForKey(mode.toString(), kTTRAudioCalibrationMode);
	}
	
	public static int getDeviceAudioOffsetMS() {
		int offset = 0;
		
		for (DeviceAudioOffset deviceAudioOffset : deviceAudioOffsets) {
			// Both strings must equal the Build values exactly, case included; the first match
			// wins, and no match leaves the offset at 0.
			if (deviceAudioOffset.manufacturer.equals(Build.MANUFACTURER) && deviceAudioOffset.model.equals(Build.MODEL)) {
				offset = deviceAudioOffset.offsetMS;
				break;
			}
		}
		
		return offset;
	}
}
