package com.miberen.mapapp;

class RsaBlockCipher {

    private RsaEngine engine;

    void init(boolean forEncryption, RsaPrivateKey key){
        // The engine is created on the first init only; later calls just give it a new key.
        if(engine == null)
            engine = new RsaEngine();
        engine.init(forEncryption, key);
    }

    /**
     * Process a single block using the RSA algorithm.
     *
     * @param in        the input byte array block to be processed.
     * @param inOff     the offset of the block in the input array.
     * @param inLength  the length of the block.
     * @return the processed block.
     */
    byte[] processBlock(byte[] in, int inOff, int inLength) {
        // Calling processBlock before init fails here with a clear message.
        if (engine == null) {
            throw new IllegalStateException("RSA engine not initialised");
        }
        byte[] res = engine.convertToBytes(engine.processBlock(engine.convertToBigInteger(in, inOff, inLength)));
        return res;
    }
}
