package be.dorvoza;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
