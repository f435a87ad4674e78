package com.fenrifen.dinneranddarts;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.fenrifen.dinneranddarts.continuity";
  public static final int VERSION_CODE = 60722;
  public static final String VERSION_NAME = "7.0.124";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
