/*
 * Builds JSON text by hand from NSDictionary and NSArray trees, recursing through
 * JSONStringFromValue for nested containers; keys and strings are escaped with JSONObject.quote,
 * and a null container yields an empty string.
 */
package com.zalmevia.analytics;

import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSDictionary;

import org.json.JSONObject;

import java.util.Iterator;

public class DMOJSON {
  
  static String JSONStringFromArray(NSArray inArray) {
    String returnString = "";
    if (inArray != null) {
      returnString = "[ ";
      int len = inArray.count();
      for (int i=0; i<len; i++) {
        Object val = inArray.objectAtIndex(i);
        String valString = JSONStringFromValue(val);
        String separator = " ";
        // Every element but the last is followed by ", " and the last by " ", so [1, "a"] becomes
        // [ 1, "a"  ] with two spaces before the bracket, and an empty array becomes [  ].
        if (i<(len-1) && len > 1) {
          separator = ", ";
        }
        if (valString != null) {
          returnString += valString + separator;
        }
      }
      returnString += " ]";
    }
    return returnString;  
  }


  public static String JSONStringFromDictionary(NSDictionary jsonDictionary)
  {
    String returnString = "";
    if (jsonDictionary != null) {
      returnString = "{ ";
      Iterator<String> keys = jsonDictionary.iterator();
      int keyCount = jsonDictionary.count();
      int keyNum = 0;
      while( keys.hasNext() ){
        keyNum++;
        String theKey = keys.next();
        returnString += JSONObject.quote(theKey) + " : ";
        Object val = jsonDictionary.objectForKey(theKey);
        String valString = JSONStringFromValue(val);
        String separator = " ";
        // keyNum counts from 1, so the comma is left out only after the key whose number equals
        // count(); this relies on the iterator yielding exactly count() keys.
        if (keyNum != keyCount && keyCount > 1) {
          separator = ", ";
        }
        if (valString != null) {
          returnString += valString + separator;
        }
      }
      returnString += " }";
    }
    return returnString;
  }


  private static String JSONStringFromValue(Object val) {
    String valString = null;
    if (val instanceof String) {
      valString = JSONObject.quote((String)val);
    } else if (val instanceof NSDictionary){
      valString = JSONStringFromDictionary((NSDictionary)val);
    } else if (val instanceof NSArray) {
      valString = JSONStringFromArray((NSArray)val);
    } else if (val instanceof Integer) {
      valString = ((Integer)val).toString();
    } else if (val instanceof Double) {
      valString = ((Double)val).toString();
    } else {
        // Any other type, such as a Long or Boolean, is written as its quoted toString(), so true
        // becomes "true"; only a Java null becomes the bare literal null.
        valString = (val==null?"null":JSONObject.quote(val.toString()));
    }
    return valString;
  }

}
