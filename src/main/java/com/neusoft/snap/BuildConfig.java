package com.neusoft.snap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.neusoft.snap.pingan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "snapPingAn";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.2.0.1";
}
