package com.rennemex.one;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
