package app.util;

/**
 * General progress class including a status callback
 */
public abstract class ProgressTask {

    private boolean done;

    /**
     * Reports progress out of max; done changes only through markDone.
     */
    abstract public void onProgress(int progress, int max);

    /**
     * Marks the task as done.
     */
    public final void markDone() {
        done = true;
    }

    public final boolean getDone() {
        return done;
    }

}
