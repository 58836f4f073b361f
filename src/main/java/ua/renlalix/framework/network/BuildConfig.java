package ua.renlalix.framework.network;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
