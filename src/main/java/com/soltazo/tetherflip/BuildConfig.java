package com.soltazo.tetherflip;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.soltazo.tetherflip.dev";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final boolean ADS_ENABLED = true;
  public static final String AD_BANNER = "ca-app-pub-3940256099942544/6300978111";
  public static final String AD_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
  public static final String AD_REWARDED = "ca-app-pub-3940256099942544/5224354917";
}
