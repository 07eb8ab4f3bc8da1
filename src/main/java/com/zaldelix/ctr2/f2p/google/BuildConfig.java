package com.zaldelix.ctr2.f2p.google;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaldelix.ctr2.f2p.google";
  public static final String BUILD_TYPE = "build";
  public static final int VERSION_CODE = 2351172;
  public static final String VERSION_NAME = "1.41.0";
}
