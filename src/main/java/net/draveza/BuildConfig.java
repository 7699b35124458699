package net.draveza;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
