package com.brarinor.gcinfree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brarinor.gcinfree";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2112731;
  public static final String VERSION_NAME = "7.31";
}
