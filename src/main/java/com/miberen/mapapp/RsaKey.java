/*
 * Holds an RSA modulus and exponent on top of KeyBase's private flag; both are set in the
 * constructor and only read afterwards.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

abstract class RsaKey extends KeyBase {

    private BigInteger exponent;
    private BigInteger modulus;

    RsaKey(boolean isPrivate,
           BigInteger modulus,
           BigInteger exponent) {
        super(isPrivate);
        this.modulus = modulus;
        this.exponent = exponent;
    }

    BigInteger getExponent() {
        return exponent;
    }

    BigInteger getModulus() {
        return modulus;
    }
}
