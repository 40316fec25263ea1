package com.daltalin.impulse;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
