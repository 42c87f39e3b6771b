package com.zenvalix.x318;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvalix.x318";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.3.1";
  public static final int VERSION_CODE = 85;
}
