/*
 * Task contract with start, reset, execute and a description; BaseTask implements start.
 */
package app.util;

public interface Task2 {

    void start();

    void reset();

    void execute();

    String getDescription();

}
