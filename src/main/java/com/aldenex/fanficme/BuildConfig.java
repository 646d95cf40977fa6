package com.aldenex.fanficme;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aldenex.fanficme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  @Deprecated
  public static final String PACKAGE_NAME = "com.aldenex.fanficme";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "0.4.3.2";
}
