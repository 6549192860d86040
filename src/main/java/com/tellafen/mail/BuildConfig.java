package com.tellafen.mail;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hebtx.mail";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "renrenmail_baidu";
  public static final int VERSION_CODE = 381603101;
  public static final String VERSION_NAME = "3.8.160310.1";
}
