/*
 * Callback that renders a min-to-max range with a step count as text.
 */
package app.util;

public interface RangeFormatter {

    String format(long min, long max, int steps);

}
