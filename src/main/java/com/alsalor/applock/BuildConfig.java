package com.alsalor.applock;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
