package app.util;

/**
 * Utility class to manipulate flags on bitsets
 */
public final class Flags {

    public static final Flags INSTANCE = new Flags();

    private Flags() {
    }

    /**
     * @return true if the requested flag set, otherwise false
     */
    public static boolean hasFlag(int flags, int requested) {
        // True when any requested bit is set: flags 0b01, requested 0b11 gives true.
        return ((flags & requested) > 0);
    }

    public static int combineFlags(int flags1, int flags2) {
        return flags1 | flags2;
    }
}
