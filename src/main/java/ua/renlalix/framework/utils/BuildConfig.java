package ua.renlalix.framework.utils;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
