package de.velvitia.browser;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.velvitia.browser";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ftp";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.1.1";
    public static final boolean PLAY = false;
}
