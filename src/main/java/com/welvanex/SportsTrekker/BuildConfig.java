package com.welvanex.SportsTrekker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvanex.SportsTrekker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 75;
  public static final String VERSION_NAME = "4.7.2";
  public static final boolean WIREMOCK = false;
  public static final String API_SERVER = "notSet";
  public static final long DATE = 1502485946688L;
  public static final int API_PORT = 443;
}
