/*
 * Theme and style resource identifiers; only dialog is final, copied from R.style.
 */
package com.miberen.mapapp;

public abstract class ThemeIds {
    public static int themeA = 2131951914;
    public static int themeB = 2131952886;
    public static final int dialog = R.style.dialog;
}
