package com.dratefen.ios.foundation;

import com.quaredor.orbital.util.Selector;

/**
 * A stored call. Argument indexes 0 and 1 stand for the target and the selector, so the method's
 * own parameters start at index 2; a slot never set is passed as null.
 */
public class NSInvocation {
	private final NSMethodSignature signature;
	private final Object[] arguments;
	private Object target;
	private Selector selector;

	private NSInvocation(NSMethodSignature signature) {
		this.signature = signature;
		this.arguments = new Object[signature.numberOfArguments() - 2];
	}

	public static NSInvocation invocationWithMethodSignature(NSMethodSignature signature) {
		return new NSInvocation(signature);
	}

	public NSMethodSignature methodSignature() {
		return signature;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public void setSelector(Selector selector) {
		this.selector = selector;
	}

	public void setArgumentAtIndex(Object argument, int index) {
		arguments[index - 2] = argument;
	}

	public Object invoke() {
		return selector.invoke(target, arguments);
	}

	/**
	 * Does nothing, and returns null, when the target has no such method.
	 */
	public Object invokeIfRespondsToSelector() {
		return selector.invokeIfRespondsToSelector(target, arguments);
	}
}
