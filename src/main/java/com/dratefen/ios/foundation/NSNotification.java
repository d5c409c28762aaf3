/*
 * A named event with its sender and optional user info, all set once at construction;
 * NSNotificationCenter delivers it to observers matching its name and sender.
 */
package com.dratefen.ios.foundation;

public class NSNotification {
	private final String name;
	private final Object object;
	private final NSDictionary userInfo;

	NSNotification(String name, Object object, NSDictionary userInfo) {
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	/**
	 * Leaves user info null.
	 */
	public static NSNotification notificationWithNameAndObject(String name, Object object) {
		return new NSNotification(name, object, null);
	}

	public String name() {
		return name;
	}

	public Object object() {
		return object;
	}

	public NSDictionary userInfo() {
		return userInfo;
	}
}
