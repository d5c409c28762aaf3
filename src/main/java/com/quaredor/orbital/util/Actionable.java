package com.quaredor.orbital.util;

/**
 * An <tt>Actionable</tt> is an object that can work on instances of type <tt>T</tt>.
 * 
 * @param <T> The type of datum that is fed to the <tt>Actionable</tt> to work on.
 */
public interface Actionable<T>
{
	/**
	 * Do something with <tt>input</tt>.
	 * 
	 * @param input The data to work on.
	 */
	public void action(T input);
}
