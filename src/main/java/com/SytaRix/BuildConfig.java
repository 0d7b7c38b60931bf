package com.SytaRix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Profit.Natty.Camera.Cool.Filters.Pictures";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comProfitNattyCameraCoolFiltersPictures";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
