package com.brivelor.lecturecamera;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.brivelor.lecturecamera";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "1.21";
  public static final String CAMERA_RTSP_PASSWORD = "PLACEHOLDER_PASSWORD";
  public static final String CAMERA_RTSP_USER = "admin";
  public static final String ROUTER_ADMIN_PASSWORD = "PLACEHOLDER_PASSWORD";
  public static final String ROUTER_WIFI_PASSWORD = "PLACEHOLDER_WIFI_PASSWORD";
  public static final String WALL_BACKEND_URL = "https://wall-backend.example";
}
