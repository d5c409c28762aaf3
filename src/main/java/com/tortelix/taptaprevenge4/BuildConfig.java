package com.tortelix.taptaprevenge4;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
