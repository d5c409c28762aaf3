package com.zaldetia.taptapcore;

/**
 * The build-time switches of the app, read in one place. Each one can be set for a run with a
 * system property of the same name (for example -Dttr.legacyHost=host:port); the defaults are the
 * release values.
 */
public class TTRPreprocessor
{
	private static String setting(String name, String releaseValue) {
		return System.getProperty(name, releaseValue);
	}

	private static boolean flag(String name) {
		return Boolean.parseBoolean(setting(name, "false"));
	}

	/** Host, with an optional port, of the app, CoreSocial and ad endpoints. */
	public static String getLegacyHost() {
		return setting("ttr.legacyHost", "services.ttr4.invalid");
	}

	/** Base URL of the local HTML pages; a page identifier and "/" are appended to it. */
	public static String getLocalHTMLEndpoint() {
		return setting("ttr.localHTMLEndpoint", "http://html.ttr4.invalid/localfiles/");
	}

	public static boolean useProxy() {
		return flag("ttr.useProxy");
	}

	public static String getProxyHost() {
		return setting("ttr.proxyHost", "localhost");
	}

	public static int getProxyPort() {
		return Integer.parseInt(setting("ttr.proxyPort", "8888"));
	}

	public static boolean useDeveloperOptions() {
		return flag("ttr.developerOptions");
	}

	/** Billing test switch: report the billing service as not supported. */
	public static boolean shouldBillingServiceNotSupported() {
		return flag("ttr.billingNotSupported");
	}

	/** Billing test switch: have purchase verification fail its status code. */
	public static boolean shouldFailVerifyPurchaseStatusCode() {
		return flag("ttr.failVerifyPurchaseStatusCode");
	}

	/** Billing test switch: corrupt the purchase signature before it is verified. */
	public static boolean shouldCorruptSignature() {
		return flag("ttr.corruptSignature");
	}
}
