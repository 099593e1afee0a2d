/*
 * Result listener with a cancellation query; BaseCallback supplies isCancelled and leaves onResult
 * to subclasses.
 */
package app.util;

public interface Callback {

    void onResult(Object item);

    boolean isCancelled();

    public abstract class BaseCallback implements Callback {

        private boolean cancelled;

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
