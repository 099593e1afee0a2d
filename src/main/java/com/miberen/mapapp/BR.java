package com.miberen.mapapp;

/**
 * The ids of the bindable properties the data-binding classes (app.binding) observe, as the data-binding compiler
 * numbers them.
 */
public class BR {
  public static final int _all = 0;
  public static final int baseUrl = 1;
  public static final int cachable = 2;
  public static final int imageExtensionIndex = 3;
  public static final int layerName = 4;
  public static final int localCacheName = 5;
  public static final int model = 6;
  public static final int overlay = 7;
  public static final int termsAccepted = 8;
  public static final int termsText = 9;
  public static final int termsVisibility = 10;
  public static final int termsVisible = 11;
  public static final int tilingSchemeIndex = 12;
  public static final int urlSuffix = 13;
}
