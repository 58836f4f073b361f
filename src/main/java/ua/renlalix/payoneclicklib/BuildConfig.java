package ua.renlalix.payoneclicklib;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
