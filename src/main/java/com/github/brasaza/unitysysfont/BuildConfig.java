package com.github.brasaza.unitysysfont;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
