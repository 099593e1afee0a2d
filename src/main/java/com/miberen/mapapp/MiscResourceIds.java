/*
 * Holds four int ID values as public static fields of an abstract class.
 */
package com.miberen.mapapp;

public abstract class MiscResourceIds {
    public static int res_7f0a0030 = 2131361840;
    public static int res_7f0a0048 = 2131361864;
    public static int res_7f0a004a = 2131361866;
    public static int res_7f0a004c = 2131361868;
}
