package com.raltalio.support;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.triviaverse.gamess";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.4.15";
  public static final boolean FIREBASE_ENABLED = true;
}
