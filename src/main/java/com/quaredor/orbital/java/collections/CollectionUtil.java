/*
 * Static helpers for joining arrays and collections into delimited strings, mapping elements
 * through a Function into new lists, converting collections to specific list or set types,
 * wrapping an Iterator as an Iterable, and taking a set difference. Joins default to a comma
 * delimiter, and the converters hand back the argument itself when it already has the wanted type.
 */
package com.quaredor.orbital.java.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class CollectionUtil
{
	public static <T> String join(Collection<T> collection) {
		return join(collection, ",");
	}
	
	public static <T> String join(Collection<T> collection, String delimiter) {
		// toArray yields an Object[], so the generic array overload joins each element by its
		// toString.
		return join(collection.toArray(), delimiter);
	}
	
	public static <T> String join(T[] array)
	{
		return join(array, ",");
	}

	public static <T> String join(T[] array, String delimiter)
	{
		if (array.length == 0)
		{
			return "";
		}
		
		StringBuilder result = new StringBuilder();
		// The first element goes in without a delimiter and each later one is preceded by it, so
		// {1,2,3} with "," gives "1,2,3"; a null element prints as "null".
		result.append(array[0]);
		for (int i = 1; i < array.length; i++)
		{
			result.append(delimiter);
			result.append(array[i]);
		}
		return result.toString();
	}
	
	public static String join(long[] array) {
		return join(array, ",");
	}
	
	public static String join(long[] array, String delimiter)
	{
		if (array.length == 0) 
		{
			return "";
		}
		
		StringBuilder result = new StringBuilder();
		result.append(array[0]);
		for (int i = 1; i < array.length; i++)
		{
			result.append(delimiter);
			result.append(array[i]);
		}
		return result.toString();
	}
	
	public interface Function<I, R>
	{
		public R apply(I value);
	}
	
	public static <I, R> List<R> map(I[] in, Function<I, R> function)
	{
		List<R> out = new ArrayList<R>(in.length);
		for (I i : in)
		{
			out.add(function.apply(i));
		}
		return out;
	}

	public static <I, R> List<R> map(Collection<I> in, Function<I, R> function)
	{
		List<R> out = new ArrayList<R>();
		for (I i : in)
		{
			out.add(function.apply(i));
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	public static <X> HashSet<X> asHashSet(Collection<X> collection) {
		// Any HashSet, subclasses included, is returned uncopied, so changes to the result reach
		// the caller's set; null yields a new empty set.
		if (collection instanceof HashSet) 
		{
			return (HashSet<X>)collection;
		}
		HashSet<X> hashSet = new HashSet<X>();
		if (collection != null) {
			hashSet.addAll(collection);
		}
		return hashSet;
	}
	
	@SuppressWarnings("unchecked")
	public static <X> LinkedList<X> asLinkedList(Collection<X> collection) {
		if (collection instanceof LinkedList) 
		{
			return (LinkedList<X>)collection;
		}
		LinkedList<X> linkedList = new LinkedList<X>();
		if (collection != null) {
			linkedList.addAll(collection);
		}
		return linkedList;
	}
	
	@SuppressWarnings("unchecked")
	public static <X> ArrayList<X> asArrayList(Collection<X> collection) {
		if (collection instanceof ArrayList) {
			return (ArrayList<X>)collection;
		}
		ArrayList<X> arrayList = new ArrayList<X>();
		if (collection != null) {
			arrayList.addAll(collection);
		}
		return arrayList;
	}
	
	@SuppressWarnings("unchecked")
	public static <X> List<X> asList(Collection<X> collection) {
		if (collection instanceof List) {
			return (List<X>)collection;
		}
		return asArrayList(collection);
	}
	
	public static <X> Iterable<X> asIterable(final Iterator<X> iterator)
	{
		return new Iterable<X>()
		{
			@Override
			public Iterator<X> iterator() {
				// Each call returns the same Iterator, so a second traversal resumes where the
				// first stopped instead of starting over.
				return iterator;
			}
		};
	}

	/**
	 * Subtracts <tt>rhs</tt> from <tt>lhs</tt>, i.e. lhs - rhs.
	 * 
	 * @param lhs The left hand side set
	 * @param rhs The right hand side set
	 * @return A set that contains <tt>lhs</tt> with all elements in <tt>rhs</tt> removed.
	 */
	public static <X> Set<X> minus(Set<X> lhs, Set<X> rhs) {
		final Set<X> resultSet;
		// An empty or null lhs gives the immutable empty set, and an empty or null rhs returns lhs
		// itself; only the general case builds a new HashSet, so the result may not be a mutable
		// copy.
		if (lhs == null || lhs.isEmpty()) {
			resultSet = Collections.emptySet();
		} else if (rhs == null || rhs.isEmpty()) {
			resultSet = lhs;
		} else {
			resultSet = new HashSet<X>();
			resultSet.addAll(lhs);
			resultSet.removeAll(rhs);
		}
		return resultSet;
	}
}
