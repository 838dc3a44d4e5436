package com.selvovel.abcd;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
