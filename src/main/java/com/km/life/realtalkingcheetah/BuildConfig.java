package com.km.life.realtalkingcheetah;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
