package com.bridevio.nativeenglish;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
