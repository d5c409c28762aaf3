package com.dratefen.ios.foundation;

/**
 * An error with a domain, a code and optional user info; one made from an exception keeps it as
 * its cause, with the exception's class as the domain.
 */
public class NSError {
	private final String domain;
	private final int code;
	private final NSDictionary userInfo;
	private final Exception cause;

	private NSError(String domain, int code, NSDictionary userInfo, Exception cause) {
		this.domain = domain;
		this.code = code;
		this.userInfo = userInfo;
		this.cause = cause;
	}

	public static NSError errorWithDomainCodeAndUserInfo(String domain, int code, NSDictionary userInfo) {
		return new NSError(domain, code, userInfo, null);
	}

	public static NSError errorWithException(Exception exception) {
		return new NSError(exception.getClass().getName(), 0, null, exception);
	}

	public NSDictionary getUserInfo() {
		return userInfo;
	}

	@Override
	public String toString() {
		return "NSError " + domain + " " + code + (cause != null ? ": " + cause.getMessage() : "")
				+ (userInfo != null ? " " + userInfo : "");
	}
}
