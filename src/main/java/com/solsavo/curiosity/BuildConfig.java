package com.solsavo.curiosity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
