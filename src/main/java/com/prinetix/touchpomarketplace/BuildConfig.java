package com.prinetix.touchpomarketplace;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.prinetix.touchpomarketplace";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "signedDotpo1512";
  public static final int VERSION_CODE = 100171900;
  public static final String VERSION_NAME = "1.17.19";
  public static final boolean DISABLE_CRASHLYTICS = false;
  public static final java.util.Date BUILD_DATE = new java.util.Date(1745782734397L);
}
