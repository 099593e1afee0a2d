package com.miberen.mapapp;

public abstract class StringResourceIds {
   public static int stringResIdA = 2131689472;
}
