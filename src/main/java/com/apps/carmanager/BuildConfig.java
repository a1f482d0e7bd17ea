package com.apps.carmanager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
