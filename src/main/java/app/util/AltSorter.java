/*
 * Chained comparator trying ItemFlagComparator first, breaking ties with WaypointNameComparator.
 */
package app.util;

public final class AltSorter extends ChainedComparator {

    public AltSorter() {
        addComparator(new ItemFlagComparator());
        addComparator(new WaypointNameComparator());
    }
}
