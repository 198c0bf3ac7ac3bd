package com.mirora.android.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.19.4";
  public static final String LIBRARY_PACKAGE_NAME = "com.mirora.android.sdk";
}
