/*
 * Formats the current moment as date, time, numeric offset and zone name, using the JVM's default
 * time zone and locale.
 */
package com.zalmevia.analytics;

import com.dratefen.ios.foundation.NSObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DMOUtilities extends NSObject {

  public static String UTCTimeString() {
    SimpleDateFormat dateFormatter =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z (z)");
    Date now = new Date();
    return dateFormatter.format(now);
  }

}
