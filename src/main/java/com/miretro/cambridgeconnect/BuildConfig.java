package com.miretro.cambridgeconnect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.miretro.cambridgeconnect";
  public static final String BUILD_TYPE = "playstoreRelease";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 118;
  public static final String VERSION_NAME = "3.2.3";
}
