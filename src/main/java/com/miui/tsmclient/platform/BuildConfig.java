package com.miui.tsmclient.platform;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.miui.tsmclient.platform";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "miui";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "20.10.12";
}
