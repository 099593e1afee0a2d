/*
 * Chained comparator trying ItemFlagComparator first, breaking ties with ItemIdComparator.
 */
package app.util;

public final class DefaultSorter extends ChainedComparator {

    public DefaultSorter() {
        addComparator(new ItemFlagComparator());
        addComparator(new ItemIdComparator());
    }
}
