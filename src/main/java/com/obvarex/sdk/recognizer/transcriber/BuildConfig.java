package com.obvarex.sdk.recognizer.transcriber;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obvarex.sdk.recognizer.transcriber";
  public static final String BUILD_TYPE = "release";
}
