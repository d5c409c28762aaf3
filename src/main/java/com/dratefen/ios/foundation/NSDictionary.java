package com.dratefen.ios.foundation;

import android.os.Bundle;
import android.util.Log;

import com.dratefen.android.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * String keys to object values, in insertion order. It is not a java.util.Map on purpose: a Map
 * put in an Intent extra comes back as a plain HashMap, while this class, being only Serializable,
 * comes back as itself. Arrays held as values are ArrayLists, as the plist reader makes them.
 */
public class NSDictionary implements Serializable, Iterable<String> {
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Object> map;

	public NSDictionary() {
		this.map = new LinkedHashMap<String, Object>();
	}

	public NSDictionary(int capacity) {
		this.map = new LinkedHashMap<String, Object>(capacity);
	}

	/**
	 * A shallow copy.
	 */
	public NSDictionary(NSDictionary source) {
		this.map = new LinkedHashMap<String, Object>(source.map);
	}

	public static NSDictionary dictionary() {
		return new NSDictionary();
	}

	/** Empty for a null dictionary, as in Foundation. */
	public static NSDictionary dictionaryWithDictionary(NSDictionary other) {
		return other == null ? new NSDictionary() : new NSDictionary(other);
	}

	public static NSDictionary dictionaryWithObjectForKey(Object value, String key) {
		NSDictionary dictionary = new NSDictionary();
		dictionary.put(key, value);
		return dictionary;
	}

	/**
	 * Values and keys alternate, value first. A pair with a null value or key is skipped, so the
	 * trailing null that ends most lists, and a null value before it, are harmless; a list
	 * without the terminator keeps its last pair.
	 */
	public static NSDictionary dictionaryWithObjectsAndKeys(Object... valuesAndKeys) {
		NSDictionary dictionary = new NSDictionary();
		for (int i = 0; valuesAndKeys != null && i + 1 < valuesAndKeys.length; i += 2) {
			if (valuesAndKeys[i] != null && valuesAndKeys[i + 1] != null)
				dictionary.put(valuesAndKeys[i + 1].toString(), valuesAndKeys[i]);
		}
		return dictionary;
	}

	public static NSDictionary dictionaryFromBundle(Bundle bundle) {
		NSDictionary dictionary = new NSDictionary();
		for (String key : bundle.keySet())
			dictionary.put(key, bundle.get(key));
		return dictionary;
	}

	/**
	 * Nested objects become dictionaries and arrays ArrayLists; JSON nulls are left out. On a
	 * JSONException what was read so far is returned.
	 */
	public static NSDictionary dictionaryFromJSON(JSONObject json) {
		NSDictionary dictionary = new NSDictionary();
		try {
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = fromJSON(json.get(key));
				if (value != null)
					dictionary.put(key, value);
			}
		} catch (JSONException e) {
			Log.w("TTR", "NSDictionary.dictionaryFromJSON", e);
		}
		return dictionary;
	}

	private static Object fromJSON(Object value) throws JSONException {
		if (value instanceof JSONObject)
			return dictionaryFromJSON((JSONObject) value);
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++)
				list.add(fromJSON(array.get(i)));
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * Reads an XML property list. Null when the file cannot be read or parsed, or its root is not
	 * a dictionary.
	 */
	public static NSDictionary dictionaryWithContentsOfFile(String path) {
		try {
			InputStream in = Application.instance().openFile(path);
			try {
				Object root = NSPropertyListSerialization.propertyListWithStreamOptionsFormatAndError(in,
						NSPropertyListSerialization.NSPropertyListReadOptions.Default,
						NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0, null);
				return root instanceof NSDictionary ? (NSDictionary) root : null;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes this dictionary as an XML property list. Atomically, it goes to a temporary file
	 * beside the target that is then renamed over it.
	 */
	public boolean writeToFileAtomically(String path, boolean atomically) {
		NSData data = NSPropertyListSerialization.dataWithPropertyListFormatOptionsAndError(this,
				NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
				NSPropertyListSerialization.NSPropertyListWriteOptions.Default, null);
		if (data == null)
			return false;
		String written = atomically ? path + ".tmp" : path;
		if (!data.writeToFileAtomically(written, false))
			return false;
		return !atomically || new File(written).renameTo(new File(path));
	}

	public void addEntriesFromDictionary(NSDictionary other) {
		if (other != null)
			map.putAll(other.map);
	}

	public NSArray<String> allKeys() {
		return NSArray.arrayWithCollection(map.keySet());
	}

	public NSDictionary copy() {
		return new NSDictionary(this);
	}

	public int count() {
		return map.size();
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> arrayForKey(String key) {
		Object value = map.get(key);
		if (value instanceof NSArray) {
			ArrayList<T> list = new ArrayList<T>();
			for (Object item : (NSArray<?>) value)
				list.add((T) item);
			return list;
		}
		return value instanceof List ? (List<T>) value : null;
	}

	public Boolean booleanForKey(String key) {
		Object value = map.get(key);
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value instanceof String)
			return NSString.boolValue((String) value);
		return (Boolean) value;
	}

	public NSDictionary dictionaryForKey(String key) {
		Object value = map.get(key);
		return value instanceof NSDictionary ? (NSDictionary) value : null;
	}

	/**
	 * Never null: a missing dictionary gives a new empty one, which is not put in this one.
	 */
	public NSDictionary dictionaryForKeySafe(String key) {
		NSDictionary value = dictionaryForKey(key);
		return value != null ? value : new NSDictionary();
	}

	private Number numberForKey(String key) {
		Object value = map.get(key);
		if (value instanceof Number)
			return (Number) value;
		if (value instanceof String) {
			try {
				return Double.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public Double doubleForKey(String key) {
		Number value = numberForKey(key);
		return value == null ? null : value.doubleValue();
	}

	public Float floatForKey(String key) {
		Number value = numberForKey(key);
		return value == null ? null : value.floatValue();
	}

	public Integer integerForKey(String key) {
		Number value = numberForKey(key);
		return value == null ? null : value.intValue();
	}

	/**
	 * 0 when missing.
	 */
	public int intForKey(String key) {
		Integer value = integerForKey(key);
		return value == null ? 0 : value;
	}

	/**
	 * A value that is not a String, such as a number from a server, is given as its text.
	 */
	public String stringForKey(String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	public Object objectForKey(Object key) {
		return map.get(key);
	}

	public Object valueForKey(String key) {
		return map.get(key);
	}

	/**
	 * Follows dot-separated keys through nested dictionaries; null when a step is missing.
	 */
	public Object valueForKeyPath(String keyPath) {
		Object value = this;
		for (String key : keyPath.split("\\.")) {
			if (!(value instanceof NSDictionary))
				return null;
			value = ((NSDictionary) value).map.get(key);
		}
		return value;
	}

	public void setObjectForKey(Object value, String key) {
		map.put(key, value);
	}

	@Override
	public Iterator<String> iterator() {
		return map.keySet().iterator();
	}

	public void clear() {
		map.clear();
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public Set<Map.Entry<String, Object>> entrySet() {
		return map.entrySet();
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	public Object put(String key, Object value) {
		return map.put(key, value);
	}

	public void putAll(NSDictionary other) {
		map.putAll(other.map);
	}

	public Object remove(Object key) {
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	public Collection<Object> values() {
		return map.values();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NSDictionary && map.equals(((NSDictionary) other).map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
