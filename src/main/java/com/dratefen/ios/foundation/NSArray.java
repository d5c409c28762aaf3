/*
 * A generic list wrapper that keeps its elements in one ArrayList and reaches them through indexed
 * and object-based methods. The static factories and the private constructors create the list.
 * Mutators change that list in place. copy and sortedArrayUsingSelector return new arrays that
 * hold the same element references. arrayFromJSON walks a JSONArray recursively, turning nested
 * objects into NSDictionary instances through NSDictionary.dictionaryFromJSON and nested arrays
 * into NSArray instances.
 */
package com.dratefen.ios.foundation;

import android.util.Log;

import com.quaredor.orbital.java.collections.CollectionUtil;
import com.quaredor.orbital.util.Selector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NSArray<T> extends NSObject implements Serializable, Iterable<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Every read and write goes through this list; it is never reassigned, so removeAllObjects
	 * empties it in place.
	 */
	private final ArrayList<T> contents;
	
	public static <U> NSArray<U> array() {
		return new NSArray<U>();
	}
	
	public static <U> NSArray<U> arrayWithArray(final U... objects) {
		// The list is presized to the argument count and every element is added, null ones
		// included.
		final NSArray<U> newArray = new NSArray<U>(objects.length);
		
		for (int i = 0; i < objects.length; i++) {
			newArray.addObject(objects[i]);
		}
		
		return newArray;
	}
	
	public static <U> NSArray<U> arrayWithCapacity(int capacity) {
		return new NSArray<U>(capacity);
	}
	
	public static <U> NSArray<U> arrayWithCollection(final Collection<? extends U> objects) {
		return new NSArray<U>(objects);
	}
	
	// The last argument acts as the list terminator and is not added.
	public static <U> NSArray<U> arrayWithObjects(final U ... objects) {
		final NSArray<U> newArray = new NSArray<U>(objects.length);
		
		// Because the loop bound is length - 1, ("a", "b", null) stores only "a" and "b", and a
		// call with no arguments gives an empty array.
		for (int i = 0; i < objects.length - 1; i++) {
			newArray.addObject(objects[i]);
		}
		
		return newArray;		
	}
	
	public NSArray() {
		super();
		contents = new ArrayList<T>();
	}
	
	private NSArray(int capacity) {
		super();
		contents = new ArrayList<T>(capacity);
	}
	
	private NSArray(final Collection<? extends T> source) {
		super();
		// A null source gives an empty array; otherwise the source's references are copied into a
		// new list, so later changes to the source do not show here.
		if (source == null) {
			contents = new ArrayList<T>();		
		} else {
			contents = new ArrayList<T>(source);
		}
	}
		
	public NSArray<T> sortedArrayUsingSelector(final Selector selector) {
		final NSArray<T> newArray = new NSArray<T>(contents);
		
		// Only the copy is sorted, so the receiver keeps its order. The selector must return an
		// Integer, and its sign orders lhs against rhs; any other return type fails the cast.
		Collections.sort(newArray.contents, new Comparator<T>() {
			@Override
			public int compare(T lhs, T rhs) {				
				return (Integer)selector.invoke(lhs, rhs);
			}
		});
		
		return newArray;
	}
	
	@Override 
	public Iterator<T> iterator() {
		// The iterator is live over the backing list, so adding or removing elements while
		// iterating may throw ConcurrentModificationException.
		return contents.iterator();
	}
	
	public void addObject(final T object) {
		contents.add(object);
	}
	
	public String componentsJoinedByString(final String separator) {
		return CollectionUtil.join(contents, separator);
	}
	
	public int indexOfObject(final Object object) {
		return contents.indexOf(object);
	}
	
	public void removeObjectAtIndex(final int index) {
		contents.remove(index);
	}
	
	public int count() {
		return contents.size();
	}
	
	public NSArray<T> copy() {
		// A shallow copy: a new list that holds the same element objects.
		return new NSArray<T>(contents);
	}
	public void removeAllObjects() {
		contents.clear();
	}
	
	public T objectAtIndex(final int index) {
		return contents.get(index);
	}
	
	public void setObjectAtIndex(final T object, final int index) {
		// The object comes first and the index second; the index must be in 0..count()-1, and the
		// element at it is replaced.
		contents.set(index, object);
	}

	public static Object arrayFromJSON(final JSONArray array) {
		NSArray<Object> nsArray;
		try {
			nsArray = new NSArray<Object>(array.length());
			for (int i = 0; i < array.length(); i++) {
				// Values that are neither a JSONObject nor a JSONArray are stored unchanged.
				Object item = array.get(i);
				if (item instanceof JSONObject) {
					item = NSDictionary.dictionaryFromJSON((JSONObject)item);
				} else if (item instanceof JSONArray) {
					item = arrayFromJSON((JSONArray)item);
				}
				
				nsArray.addObject(item);			
			}
		} catch (JSONException e) {
			Log.w("TTR", "NSArray.arrayFromJSON", e);
			// On a JSONException any partly filled result is dropped and an empty array is
			// returned instead.
			nsArray = array();
		}
		
		return nsArray;
	}

	public void removeLastObject() {
		// On an empty array the index is -1, so this throws instead of doing nothing; the same
		// holds for lastObject.
		removeObjectAtIndex(contents.size() -1);
	}
	
	public T lastObject() {
		return objectAtIndex(contents.size() -1);
	}

	public boolean containsObject(final T object) {
		return contents.contains(object);
	}

	public void removeObject(final T object) {
		// Removes only the first element equal to the argument and does nothing if none matches.
		contents.remove(object);
	}
}
