package pl.velvilin.android.stopstory;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
