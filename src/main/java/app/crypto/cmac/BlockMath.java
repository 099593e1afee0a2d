package app.crypto.cmac;

import java.util.Arrays;

/**
 * Conveniences related to the mathematic functions used when implementing CMACs.
 */
public abstract class BlockMath {

    /**
     * Pad a given message to be one block wide.
     *
     * @param x Input array related to the message stream. This should be smaller than one block
     *          (128-bits). For a full block, use the message block.
     * @return The padded block of the message.
     */
    public static byte[] padBlock(final byte[] x) {

        if (x.length >= 16) {
            throw new IllegalArgumentException("x must be smaller than a block.");
        }

        // The copy zero-fills the bytes after x.length up to 16.
        final byte[] y = Arrays.copyOf(x, 16);

        // A marker bit goes right after the message. For example, 3 input bytes give 0x80 at index
        // 3 with zeros after it.
        y[x.length] = (byte) 0b1000_0000;

        return y;
    }

    /**
     * Double a block according to the modular polynomial from RFC 4493. This needs to be a full
     * block (128-bit).
     *
     * @param value The block to perform the doubling upon.
     * @return The doubled output. This will be the size of a block.
     */
    public static byte[] doubleBlock(final byte[] value) {

        if (value.length != 16) {
            throw new IllegalArgumentException("value must be a block.");
        }

        final byte[] output = new byte[16];

        for (int i = 0; i < 16; i++) {
            // Each byte shifts left one bit, and the top bit of the next byte carries in.
            output[i] = (byte) (value[i] << 1 & 0xFE);
            if (i < output.length - 1) {
                output[i] |= (byte) (value[i + 1] >> 7 & 0x01);
            }
        }

        // value[0] >> 7 sign-extends, so 0x87 is folded in only when the top bit of value[0] was
        // set.
        output[16 - 1] ^= (byte) (value[0] >> 7 & 0x87);

        return output;
    }
}
