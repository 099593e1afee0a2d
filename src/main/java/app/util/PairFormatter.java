/*
 * Callback that turns two double values into one display string.
 */
package app.util;

public interface PairFormatter {

    String format(double v1, double v2);

}
