/*
 * Private RSA key that stores the primes and the CRT values read by RsaEngine.processBlock. The
 * private exponent is passed up to RsaKey as the key's exponent.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaPrivateKey extends RsaKey {

    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger publicExponent;
    private BigInteger dP;
    private BigInteger dQ;
    private BigInteger qInv;

    RsaPrivateKey(BigInteger modulus,
                  BigInteger publicExponent,
                  BigInteger privateExponent,
                  BigInteger  primeP,
                  BigInteger  primeQ,
                  BigInteger  dP,
                  BigInteger  dQ,
                  BigInteger  qInv) {
        // true marks the key as private, and getExponent returns the private exponent.
        super(true, modulus, privateExponent);

        this.publicExponent = publicExponent;
        this.primeP = primeP;
        this.primeQ = primeQ;
        this.dP = dP;
        this.dQ = dQ;
        this.qInv = qInv;
    }

    /**
     * dP, dQ and qInv feed the CRT steps, where dP and dQ are used with p and q and qInv
     * recombines the halves modulo p.
     */
    BigInteger getDP() {
        return dP;
    }

    BigInteger getDQ() {
        return dQ;
    }

    BigInteger getP() {
        return primeP;
    }

    BigInteger getQ() {
        return primeQ;
    }

    BigInteger getQInv() {
        return qInv;
    }
}
