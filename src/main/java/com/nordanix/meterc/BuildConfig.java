package com.nordanix.meterc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
