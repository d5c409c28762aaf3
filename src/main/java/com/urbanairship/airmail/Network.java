/*
 * Static helpers that read the device's network state through the system ConnectivityManager,
 * obtained from the context held by UAShared. Each helper catches its own errors, logs them and
 * returns a fallback: null from info, false from isConnected, none from typeName, and null from
 * getActiveIPAddress.
 */
package com.urbanairship.airmail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.urbanairship.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Network {

  public static ConnectivityManager connMan() {
    return (ConnectivityManager)UAShared.get().context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public static NetworkInfo info() {
    NetworkInfo res = null;
    try {
      res = connMan().getActiveNetworkInfo();
    } catch (Exception ex) {
      Logger.error("Error fetching network info.", ex);
    }
    return res;
  }

  public static boolean isConnected() {
    boolean res = false;
    try {
      // info() is called twice, so each call queries the active network again.
      res = info() != null
        && info().isConnected();
    } catch (Exception ex) {
      Logger.error("Error fetching connectivity status.", ex);
    }
    return res;
  }

  public static String typeName() {
    String res = "none";
    try {
      NetworkInfo info = info();
      // A null NetworkInfo means no active network, reported as none.
      res = info == null
        ? "none"
        : info.getTypeName();
    } catch (Exception ex) {
      Logger.error("Error fetching network type.", ex);
    }
    return res;
  }

  public static String getActiveIPAddress() {
    String activeIP = null;
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()) {
            // Only the first non-loopback address in interface order is kept and later ones are
            // ignored; the result stays null when every address is loopback.
            if (activeIP == null) {
              activeIP = inetAddress.getHostAddress();
            }
          }
        }
      }
    } catch (SocketException e) {
      Logger.error("Error fetching IP address information", e);
    }

    Logger.info("Detected active IP address as: " + activeIP);
    return activeIP;
  }

}
