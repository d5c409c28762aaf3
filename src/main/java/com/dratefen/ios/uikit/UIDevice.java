package com.dratefen.ios.uikit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.dratefen.android.Application;

import java.util.UUID;

/**
 * The device. Its identifier is made once, on first use, and kept for the life of the install;
 * the servers see it as the device id and it also keys track decryption.
 */
public class UIDevice {
	public static final UIDevice currentDevice = new UIDevice();

	private String uniqueIdentifier;

	public String getModel() {
		return Build.MODEL;
	}

	public String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public String machineIdentifier() {
		return Build.MANUFACTURER + "," + Build.MODEL;
	}

	public synchronized String getUniqueIdentifier() {
		if (uniqueIdentifier == null) {
			SharedPreferences preferences = Application.instance().getSharedPreferences("device", Context.MODE_PRIVATE);
			uniqueIdentifier = preferences.getString("uniqueIdentifier", null);
			if (uniqueIdentifier == null) {
				uniqueIdentifier = UUID.randomUUID().toString();
				preferences.edit().putString("uniqueIdentifier", uniqueIdentifier).commit();
			}
		}
		return uniqueIdentifier;
	}

	public String getUidInfo() {
		return getUniqueIdentifier();
	}

	/**
	 * The Wi-Fi MAC address, or "" where the system does not give it.
	 */
	public String getMacInfo() {
		try {
			WifiManager wifi = (WifiManager) Application.instance().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * Old, slow hardware: under 32 MB of memory for the app's process.
	 */
	public boolean isFirstGeneration() {
		return Runtime.getRuntime().maxMemory() < 32L * 1024 * 1024;
	}
}
