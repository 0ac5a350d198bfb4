package com.NordeNo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
