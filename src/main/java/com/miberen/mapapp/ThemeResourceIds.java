/*
 * Holds three reassignable theme resource ids as literal integer values.
 */
package com.miberen.mapapp;

public abstract class ThemeResourceIds {
   public static int resIdA = 2131820544;
   public static int resIdB = 2131820545;
   public static int resIdC = 2131820550;
}
