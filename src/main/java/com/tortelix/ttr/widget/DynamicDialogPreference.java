/*
 * Lets a dialog preference declared in XML name, through its onClick attribute, a public method on
 * the hosting context that runs when a dialog button is pressed. Each constructor resolves the
 * name once by reflection, and onClick forwards the dialog and button index to that method after
 * the framework's own handling. A blank or unresolvable name leaves the callback null, so clicks
 * are only logged.
 */
package com.tortelix.ttr.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.tortelix.taptaprevenge4.R;

import java.lang.reflect.Method;

public class DynamicDialogPreference extends DialogPreference {
	/**
	 * Null when no name was given or the lookup failed; it never changes after construction.
	 */
	private final Method callback;
	
	public DynamicDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DynamicDialogPreference);
		final String callbackName = array.getString(R.styleable.DynamicDialogPreference_onClick);
		array.recycle();
		// A missing or whitespace-only name means there is no callback at all.
		if (null == callbackName || "".equals(callbackName.trim())) {
			callback = null;
		} else {
			callback = getCallback(context, callbackName);
		}
	}

	public DynamicDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DynamicDialogPreference);
		final String callbackName = array.getString(R.styleable.DynamicDialogPreference_onClick);
		array.recycle();
		if (null == callbackName || "".equals(callbackName.trim())) {
			callback = null;
		} else {
			callback = getCallback(context, callbackName);
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		super.onClick(dialog, which);
		Log.i("TTR", "onClick: which="+which);
		if (null != callback) {
			try {
				Log.i("TTR", "onClick: Invoking callback");
				// The method is invoked on getContext(), and which is boxed to Integer to match
				// the looked-up signature.
				callback.invoke(getContext(), this, dialog, which);
			} catch (Exception e) {
				Log.w("DynamicDialogPreference", "Callback could not be executed", e);
			}
		} else {
			Log.i("TTR", "onClick: null callback");
		}
	}
	
	protected Method getCallback(final Context context, final String callbackName) {
		Method callbackMethod = null;
		try {
			// getMethod finds only public methods with exactly these parameter types: this runtime
			// class, DialogInterface and Integer (not int).
			callbackMethod = context.getClass().getMethod(callbackName, new Class<?>[] { getClass(), DialogInterface.class, Integer.class });
		} catch (Exception e) {
			Log.w("DynamicDialogPreference", "Callback could not be found or is not accessible", e);
		}
		return callbackMethod;
	}
}
