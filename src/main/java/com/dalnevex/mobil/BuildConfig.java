package com.dalnevex.mobil;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.dalnevex.mobil";

    public static final int VERSION_CODE = 366;

    public static final String VERSION_NAME = "3.1.56";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
