package app.threads;

/**
 * Keeps a fixed set of thread-local slots.
 */
public abstract class ThreadLocalHolder {

    /**
     * Flag that is always false.
     */
    private static final boolean enabled;

    /**
     * The thread-local slots.
     */
    private static final ThreadLocal[] threadLocals;

    static {
        enabled = false;
        // Four slots, created once when the class loads. Each slot starts out null on every thread
        // until that thread sets it.
        threadLocals = new ThreadLocal[4];
        for (int i = 0; i < 4; i++) {
            threadLocals[i] = new ThreadLocal<>();
        }
    }

    /**
     * Returns the flag.
     *
     * @return the flag, always false.
     */
    public final static boolean isEnabled() {
        return enabled;
    }
}
