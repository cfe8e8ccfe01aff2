package com.evrirel;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evrirel.client";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 311;
    public static final String VERSION_NAME = "0.97k-311";
    public static final String PATCHES_URL = System.getProperty("evrirel.patches.url", "https://api.gameserver.example/patches");
    public static final String PATCH_URL = System.getProperty("evrirel.patch.url", "https://patch.gameserver.example/mobile/");
    public static final String LOCAL_SERVER = "";
    public static final boolean PLAY_STORE = false;
}
