package com.lordetor.rmcontrol;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lordetor.svenson";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SvenSon";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.9";
}
