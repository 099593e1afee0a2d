/*
 * Partial Task2: start just runs execute, and description defaults to null.
 */
package app.util;

/**
 * A common task
 */
public abstract class BaseTask implements Task2 {

    @Override
    public void start() {
        execute();
    }

    @Override
    public String getDescription() {
        return null;
    }
}
