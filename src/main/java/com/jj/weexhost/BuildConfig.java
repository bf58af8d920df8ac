package com.jj.weexhost;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jj.app.ywt";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "ywt";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0.0_debug";
  //项目编码
  public static final String APP_CODE = "YWT";
  //服务器入口
  public static final String SERVER_URL = System.getProperty("ywt.server.url", "http://203.0.113.10/ywt"); //系统属性 ywt.server.url 可改
  //默认首页
  public static final String LOGIN_JS_PATH = "/weex/ywt/dist/login.js";
  public static final String HOME_JS_PATH = "/weex/ywt/dist/home.js";
}
