/*
 * Performs raw RSA on big integers. convertToBigInteger reads an input slice as an unsigned number
 * below the key modulus, processBlock exponentiates it, and convertToBytes strips the sign byte
 * from the result. init must store a key first, because every method dereferences it.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaEngine {

    private RsaKey key;

    BigInteger convertToBigInteger(byte[] data, int inOff, int inLen) {
        if (inLen > (getBlockSize() + 1))
            throw new IllegalArgumentException("input too large for RSA cipher.");
        // The slice is copied unless it is the whole array, so BigInteger sees exactly inLen
        // bytes.
        if (!(inOff == 0 && inLen == data.length)) {
            byte[] tmp = new byte[inLen];

            System.arraycopy(data, inOff, tmp, 0, inLen);
            data = tmp;
        }

        BigInteger res = new BigInteger(1, data);

        if (res.compareTo(key.getModulus()) >= 0)
            throw new IllegalArgumentException("input too large for RSA cipher.");
        return res;
    }

    byte[] convertToBytes(BigInteger in) {
        byte[] tmp = in.toByteArray();
        // toByteArray prepends a zero byte when the top bit is set; dropping it keeps the unsigned
        // form, and a zero result becomes an empty array.
        if (tmp[0] == 0) {
            byte[] tmp2 = new byte[tmp.length - 1];
            System.arraycopy(tmp, 1, tmp2, 0, tmp2.length);
            return tmp2;
        } else
            return tmp;
    }

    int getBlockSize() {
        // Rounds the bit length up to whole bytes, so 127 bits gives (127+7)/8 = 16.
        return (key.getModulus().bitLength() + 7) / 8;
    }

    void init(boolean forEncryption, RsaPrivateKey param) {
        this.key = param;
    }

    BigInteger processBlock(BigInteger in) {
        // private keys are processed with the Chinese remainder theorem
        if (key instanceof RsaPrivateKey) {
            RsaPrivateKey k = (RsaPrivateKey) key;
            BigInteger p = k.getP();
            BigInteger q = k.getQ();
            BigInteger dP = k.getDP();
            BigInteger dQ = k.getDQ();
            BigInteger qInv = k.getQInv();
            BigInteger mP, mQ, h, m;

            mP = ((in.remainder(p)).modPow(dP, p));
            mQ = ((in.remainder(q)).modPow(dQ, q));
            h = mP.subtract(mQ);
            h = h.multiply(qInv);
            h = h.mod(p);
            m = h.multiply(q).add(mQ);
            return m;

        } else
            return in.modPow(key.getExponent(), key.getModulus());
    }
}
