package com.torvatec.chargenow;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.chargenow.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "envProd";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "2.2.7";
}
