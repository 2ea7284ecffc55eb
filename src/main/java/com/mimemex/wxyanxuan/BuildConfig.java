package com.mimemex.wxyanxuan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mimemex.wxyanxuan";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_DCLOUD_APP_KEY";
  public static final String UTSVersion = "45423339363133";
  public static final int VERSION_CODE = 154;
  public static final String VERSION_NAME = "1.4.2";
}
