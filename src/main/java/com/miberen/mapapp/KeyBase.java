/*
 * Package-private key root that records whether a key is private.
 */
package com.miberen.mapapp;

abstract class KeyBase {

    boolean isPrivate;

    KeyBase(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
