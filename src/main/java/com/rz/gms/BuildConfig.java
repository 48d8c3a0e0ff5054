package com.rz.gms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.rz.gms";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.rz.gms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gmsandroid";
  public static final int VERSION_CODE = 121;
  public static final String VERSION_NAME = "1.5.0";
  public static final String BUILD_TIME = "20210803161431";
  public static final String GIT_COMMITID = "75bccc247602fac3107be4f9b889870688c23bb5";
  public static final Boolean showConfigureLog = false;
}
