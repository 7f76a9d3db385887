package com.velroren.voiceclock;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
