/*
 * Closes a possibly null resource. With no pending error, a failure from close is rethrown
 * unchanged. With a pending error, a failure from close is attached to it as suppressed instead.
 */
package app.io;

import java.io.Closeable;
import kotlin.ExceptionsKt;

public abstract class Closeables {
    public static final void closeAndSuppress(Closeable closeable, Throwable err) {
        try {
            if (closeable != null) {
                if (err == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable thr) {
                    // The close failure is recorded on err and swallowed, so the caller's original
                    // exception stays the one that propagates.
                    ExceptionsKt.addSuppressed(err, thr);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions such as IOException unwrapped, even though the method
            // declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
