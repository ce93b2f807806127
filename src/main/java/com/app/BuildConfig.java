package com.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.boo.photoapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodBooPhoto";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.4";
  public static final String BASE_URL = "https://backend.sample-gallery.example/api/";
  public static final String WEB_URL = "https://www.sample-gallery.example ";
}
