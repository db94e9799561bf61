package org.pelrirel.eggtales;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
