/*
 * Callback contract that delivers one untyped result, which receivers must cast.
 */
package com.miberen.mapapp;

public interface ResultCallback {

    void onResult(Object result);

}
