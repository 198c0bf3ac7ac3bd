package com.mirora.android.sdk;

public final class BuildConfig {
  // Fields from build type: release
  /**
   * Whether this is a debug build
   */
  public static final boolean DEBUG = false;
  /**
   * Build type name
   */
  public static final String BUILD_TYPE = "release";
  /**
   * Library package  name
   */
  public static final String LIBRARY_PACKAGE_NAME = "com.mirora.android.sdk";
  /**
   * Library version
   */
  public static final String VERSION_NAME = "2.21.0";
}
