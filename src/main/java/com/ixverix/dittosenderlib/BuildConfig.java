package com.ixverix.dittosenderlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixverix.dittosenderlib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String DITTO_QA = "false";
  public static final String DITTO_ENABLE_DIRECT_CONNECTION = "true";
  public static final String DITTO_ENABLE_VIDEO = "true";
  public static final String DITTO_ENABLE_AUDIO = "false";
  public static final String DITTO_ENABLE_CUSTOMIZATION = "true";
  public static final String DITTO_ENABLE_TOUCHBACK = "false";
  public static final String DITTO_ENABLE_MDNS = "false";
  public static final String DITTO_ENABLE_QR = "true";
  public static final String DITTO_ENABLE_API_SERVER = "false";
  public static final String DITTO_ENABLE_STATS_CAPTURE = "true";
  public static final String DITTO_INTERNAL = "false";
  public static final String DITTO_PARTNER = "Smart";
  public static final String DITTO_BUILD = "305";
}
