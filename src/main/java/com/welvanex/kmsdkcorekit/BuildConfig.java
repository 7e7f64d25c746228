package com.welvanex.kmsdkcorekit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvanex.kmsdkcorekit";
  public static final String BUILD_TYPE = "artifact";
  public static final String FLAVOR = "library";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.1.000015";
  public static final boolean WELVANEX = false;
  public static final String APPLICATION_NAME = "KMSDKCoreKit";
}
