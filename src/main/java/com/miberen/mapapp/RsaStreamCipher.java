package com.miberen.mapapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Decode RSA data from a given stream.
 *
 */
class RsaStreamCipher {

    /**
     * Built on the first getInstance call and reused after that.
     */
    private static RsaStreamCipher instance = null;

    private RsaBlockCipher engine;

    RsaStreamCipher(RsaPrivateKey key) {
        try {
            engine = new RsaBlockCipher();
            engine.init(false, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static RsaStreamCipher getInstance(){
        if(instance == null){
            RsaPrivateKey key = createPrivateKey();
            instance = new RsaStreamCipher(key);
        }
        return instance;
    }

    /**
     * Create the private key used for decoding.
     */
    private static RsaPrivateKey createPrivateKey(){
        // The parts must stay mutually consistent; changing one alone breaks decoding.
        BigInteger modulus = new BigInteger("259477867430274581337978454488626938751");
        BigInteger pubExp = new BigInteger("9223372036854775807");
        BigInteger privExp = new BigInteger("134384964845711125507090188211431860479");
        BigInteger prP = new BigInteger("17589019049494638143");
        BigInteger prQ = new BigInteger("14752264847750552257");
        BigInteger prdP = new BigInteger("171511380979028979");
        BigInteger prdQ = new BigInteger("9797499245056507327");
        BigInteger prQInv = new BigInteger("10406242890144093010");

        return new RsaPrivateKey(modulus, pubExp, privExp, prP, prQ, prdP, prdQ, prQInv);
    }

    /**
     * Process the given input stream and write the resulting data to the given output stream in parameter.
     * <p>Both streams are closed when the call is done.</p>
     *
     * @param in  The stream to read from.
     * @param out The stream to write to.
     */
    void processStream(InputStream in, OutputStream out) throws IOException{
        try {
            // The input is read in 16-byte blocks. Each decoded block is written exactly as the
            // engine returns it.
            int rsaBlockSize = 16;
            byte[] rsaBlock = new byte[rsaBlockSize];

            while (in.read(rsaBlock) != -1) {
                byte[] blck = engine.processBlock(rsaBlock, 0, rsaBlockSize);
                out.write(blck);
            }
            out.flush();
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
