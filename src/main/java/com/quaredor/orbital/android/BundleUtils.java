/*
 * Renders an Android Bundle as text by converting it to an NSDictionary and returning that
 * dictionary's toString.
 */
package com.quaredor.orbital.android;

import android.os.Bundle;

import com.dratefen.ios.foundation.NSDictionary;

public abstract class BundleUtils
{
	public static String toString(Bundle bundle)
	{
		NSDictionary dictionary = NSDictionary.dictionaryFromBundle(bundle);
		return dictionary.toString();
	}
}
