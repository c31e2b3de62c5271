package ar.com.ixreza.bananadressup.lite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
