package com.dratefen.ios.foundation;

import java.lang.reflect.Method;

/**
 * Counts arguments the Objective-C way: the target and the selector come first, so a method with
 * one parameter has three arguments.
 */
public class NSMethodSignature {
	private final Method method;

	public NSMethodSignature(Method method) {
		this.method = method;
	}

	public int numberOfArguments() {
		return method.getParameterTypes().length + 2;
	}

	Method method() {
		return method;
	}
}
