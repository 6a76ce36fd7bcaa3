package kr.ne.garvalio.chongmu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kr.ne.garvalio.chongmu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "chongmuWeb";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.2";
  // Field from product flavor: chongmu
  public static final String FLAVOR_site = "chongmu";
  public static final String HOST = "app-host.example";
  public static final String BASE_URL = "https://app-host.example";
  // Field from product flavor: web
  public static final String FLAVOR_dist = "web";
}
