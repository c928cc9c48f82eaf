package com.shop.btofbagsystemdemo.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.shop.btofbagsystemdemo.mobile";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.2.0-internal";
    public static final String API_BASE_URL = "http://203.0.113.10:8080";
}
