package com.dratefen.ios.foundation;

import com.quaredor.orbital.util.Selector;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers each notification at once, on the posting thread, to every observer registered for
 * its name and, where the observer named one, its sender. The observer's method may take the
 * notification, an Object, or nothing.
 */
public class NSNotificationCenter extends NSObject {
	private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();

	private static class Observation {
		final Object observer;
		final Selector selector;
		final String name;
		final Object object;

		Observation(Object observer, Selector selector, String name, Object object) {
			this.observer = observer;
			this.selector = selector;
			this.name = name;
			this.object = object;
		}

		boolean matches(NSNotification notification) {
			return (name == null || name.equals(notification.name()))
					&& (object == null || object == notification.object());
		}
	}

	private final List<Observation> observations = new ArrayList<Observation>();

	public static NSNotificationCenter defaultCenter() {
		return defaultCenter;
	}

	/**
	 * A null object means any sender. Registering the same observer, selector, name and sender
	 * again changes nothing.
	 */
	public synchronized void addObserverSelectorNameAndObject(Object observer, Selector selector, String name, Object object) {
		for (Observation o : observations) {
			if (o.observer == observer && o.selector.getName().equals(selector.getName())
					&& (name == null ? o.name == null : name.equals(o.name)) && o.object == object)
				return;
		}
		observations.add(new Observation(observer, selector, name, object));
	}

	/**
	 * Removes every registration of the observer.
	 */
	public synchronized void removeObserver(Object observer) {
		for (int i = observations.size() - 1; i >= 0; i--) {
			if (observations.get(i).observer == observer)
				observations.remove(i);
		}
	}

	/**
	 * Observers may add or remove registrations while it runs: it delivers to those registered
	 * when the post began.
	 */
	public void postNotification(NSNotification notification) {
		List<Observation> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<Observation>(observations);
		}
		for (Observation o : snapshot) {
			if (o.matches(notification))
				o.selector.invokeWithOptionalParameters(o.observer, notification);
		}
	}

	public void postNotificationNameAndObject(String name, Object object) {
		postNotification(new NSNotification(name, object, null));
	}

	public void postNotificationNameObjectAndUserInfo(String name, Object object, NSDictionary userInfo) {
		postNotification(new NSNotification(name, object, userInfo));
	}
}
