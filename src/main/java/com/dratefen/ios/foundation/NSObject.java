/*
 * Runs a Selector against a target object, either at once, from the Android main looper through a
 * Handler, after a delay, or through the selector's own invokeInBackground. Each instance method
 * forwards to its static twin with this as the target, so the static forms can drive any object.
 * setValueForKey builds a setter selector from a key, and methodSignatureForSelector looks up a
 * public method by name through reflection.
 */
package com.dratefen.ios.foundation;

import android.os.Handler;
import android.os.Looper;

import com.quaredor.orbital.util.Selector;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;

public class NSObject {
	public void performSelectorOnMainThreadWithObjectAfterDelay(Selector selector, Object object, float seconds) {
		NSObject.performSelectorOnMainThreadWithObjectAfterDelay(this, selector, object, seconds);
	}

	public static void performSelectorOnMainThreadWithObjectAfterDelay(final Object _this, final Selector selector, final Object object, float seconds) {
		// The delay in seconds is scaled to milliseconds and truncated, so 1.5 gives 1500 ms and
		// 0.0009 gives 0 ms; the handler is bound to the main looper whatever thread posts.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// A null argument picks the target-only invoke instead of passing null through.
				if (object == null)
					selector.invoke(_this);
				else
					selector.invoke(_this, object);
			}
		}, (long) (1000f*seconds));
	}
	
	public void performSelectorOnMainThreadWithObjectAndWaitUntilDone(Selector selector, Object userInfo, boolean waitUntilDone) {	
		NSObject.performSelectorOnMainThreadWithObjectAndWaitUntilDone(this, selector, userInfo, waitUntilDone);
	}
	
	public static void performSelectorOnMainThreadWithObjectAndWaitUntilDone(final Object _this, final Selector selector, final Object object, boolean waitUntilDone) {
		// The latch is counted down only after the selector returns on the main thread, so a
		// waiting caller resumes once the call is done; without waiting, the method returns as
		// soon as the runnable is posted.
		final CountDownLatch latch = new CountDownLatch(1);
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (object == null)
					selector.invoke(_this);
				else
					selector.invoke(_this, object);
				latch.countDown();
			}
		});
		
		if (waitUntilDone) {
			try {
				latch.await();
			} catch (InterruptedException ex) {
				// do nothing
			}
		}
	}
	
	public Object performSelectorWithObject(Selector selector, Object object) {
		return NSObject.performSelectorWithObject(this, selector, object);
	}

	public static Object performSelectorWithObject(final Object _this, final Selector selector, final Object object) {
		return selector.invoke(_this, object);
	}

	public void performSelectorWithObjectAfterDelay(Selector selector, Object object, double delayS) {
		NSObject.performSelectorWithObjectAfterDelay(this, selector, object, delayS);
	}

	public static void performSelectorWithObjectAfterDelay(final Object _this, final Selector selector, final Object object, double delayS) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Unlike the other delayed form, the argument goes through as given, null
				// included, and the delay is a double.
				selector.invokeWithOptionalParameters(_this, object);
			}
		}, (long) (1000 * delayS));
	}

	public static NSMethodSignature methodSignatureForSelector(final Object _this, final Selector action) {
		// Returns the first public method, inherited ones included, whose name matches; overloads
		// are not told apart and getMethods has no fixed order. Null when nothing matches.
		for(Method m : _this.getClass().getMethods()) {
			if (m.getName().equals(action.getName()))
				return new NSMethodSignature(m);
		}
		return null;
	}

	public void setValueForKey(Object value, String key) {
		NSObject.setValueForKey(this, value, key);
	}

	public static void setValueForKey(Object _this, Object value, String key) {
		// The key is capitalized and prefixed, so key "title" calls setTitle with value as its one
		// argument.
		Selector s = new Selector("set" + StringUtils.capitalize(key));
		NSObject.performSelectorWithObject(_this, s, value);
	}
	
	public void performSelectorInBackgroundWithObject(Selector selector, Object object) {
		NSObject.performSelectorInBackgroundWithObject(this, selector, object);
	}

	public static void performSelectorInBackgroundWithObject(final Object _this, final Selector selector, final Object object) {
		selector.invokeInBackground(_this, object);
	}

}
