package com.dratefen.ios.foundation;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratefen.android.Application;

import java.util.Map;

/**
 * User defaults on SharedPreferences. Keys are stored as they are, with Android's own types, so
 * the settings screens that edit the same preferences file and this class see the same values.
 * Each change is applied at once; synchronize commits to disk. Setting null removes the key.
 */
public class NSUserDefaults {
	private static NSUserDefaults standardUserDefaults;
	private static NSUserDefaults profileCacheUserDefaults;

	private final String name;

	private NSUserDefaults(String name) {
		this.name = name;
	}

	private SharedPreferences preferences() {
		return Application.instance().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static synchronized NSUserDefaults standardUserDefaults() {
		if (standardUserDefaults == null)
			standardUserDefaults = new NSUserDefaults(Application.instance().getPackageName() + "_preferences");
		return standardUserDefaults;
	}

	/**
	 * A store of its own for the cached CoreSocial profile.
	 */
	public static synchronized NSUserDefaults profileCacheUserDefaults() {
		if (profileCacheUserDefaults == null)
			profileCacheUserDefaults = new NSUserDefaults(Application.instance().getPackageName() + "_profile_cache");
		return profileCacheUserDefaults;
	}

	public String getSharedPreferencesName() {
		return name;
	}

	public boolean contains(String key) {
		return preferences().contains(key);
	}

	public Object objectForKey(String key) {
		return preferences().getAll().get(key);
	}

	public boolean boolForKey(String key) {
		Boolean value = booleanForKey(key);
		return value != null && value;
	}

	public Boolean booleanForKey(String key) {
		return contains(key) ? preferences().getBoolean(key, false) : null;
	}

	/**
	 * A number kept as a String, as a settings list keeps it, reads as that number.
	 */
	public Integer integerForKey(String key) {
		Object value = objectForKey(key);
		return value instanceof String ? Integer.valueOf((String) value) : (Integer) value;
	}

	public String stringForKey(String key) {
		return preferences().getString(key, null);
	}

	/**
	 * "" when missing.
	 */
	public String stringForKeySafe(String key) {
		return preferences().getString(key, "");
	}

	/**
	 * Dictionaries are kept as the text of an XML property list.
	 */
	public NSDictionary dictionaryForKey(String key) {
		String plist = stringForKey(key);
		if (plist == null)
			return null;
		Object value = NSPropertyListSerialization.propertyListWithStringOptionsFormatAndError(plist,
				NSPropertyListSerialization.NSPropertyListReadOptions.Default,
				NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0, null);
		return value instanceof NSDictionary ? (NSDictionary) value : null;
	}

	/**
	 * Every entry, or null when the store is empty.
	 */
	public NSDictionary dictionaryRepresentation() {
		Map<String, ?> all = preferences().getAll();
		if (all.isEmpty())
			return null;
		NSDictionary dictionary = new NSDictionary();
		for (Map.Entry<String, ?> entry : all.entrySet())
			dictionary.put(entry.getKey(), entry.getValue());
		return dictionary;
	}

	public void setBooleanForKey(Boolean value, String key) {
		if (value == null)
			removeObjectForKey(key);
		else
			preferences().edit().putBoolean(key, value).apply();
	}

	public void setIntegerForKey(Integer value, String key) {
		if (value == null)
			removeObjectForKey(key);
		else
			preferences().edit().putInt(key, value).apply();
	}

	public void setFloatForKey(Float value, String key) {
		if (value == null)
			removeObjectForKey(key);
		else
			preferences().edit().putFloat(key, value).apply();
	}

	public void setLongForKey(Long value, String key) {
		if (value == null)
			removeObjectForKey(key);
		else
			preferences().edit().putLong(key, value).apply();
	}

	public void setStringForKey(String value, String key) {
		preferences().edit().putString(key, value).apply();
	}

	/**
	 * Stored as text.
	 */
	public void setObjectForKey(Object value, String key) {
		setStringForKey(value == null ? null : value.toString(), key);
	}

	public void setDictionaryForKey(NSDictionary value, String key) {
		setStringForKey(value == null ? null : NSPropertyListSerialization.stringWithPropertyListFormatOptionsAndError(value,
				NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
				NSPropertyListSerialization.NSPropertyListWriteOptions.Default, null), key);
	}

	public void removeObjectForKey(String key) {
		preferences().edit().remove(key).apply();
	}

	/**
	 * Removes every key.
	 */
	public void reset() {
		preferences().edit().clear().apply();
	}

	public boolean synchronize() {
		return preferences().edit().commit();
	}
}
