package com.bravoria.wallpaperapp.wpapp72;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
