/*
 * Compares two objects by asking each registered comparator in insertion order and returning the
 * first nonzero result. That result is negated when the comparator's index is set in reverseMask.
 * Comparators may only be added before the first compare call, which locks the chain and requires
 * at least one entry. AltSorter and DefaultSorter therefore register theirs in their constructors.
 */
package app.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class ChainedComparator implements Comparator {

    protected List comparators;
    protected BitSet reverseMask;
    /**
     * Set by the first compare; after that any add throws UnsupportedOperationException.
     */
    protected boolean locked = false;

    public ChainedComparator() {
        this(new ArrayList(), new BitSet());
    }

    private void ensureNotEmpty() {
        if (comparators.size() == 0) {
            throw new UnsupportedOperationException("ComparatorChains must contain at least one Comparator");
        }
    }

    private void ensureNotLocked() {
        if (locked) {
            throw new UnsupportedOperationException("Comparator ordering cannot be changed after the first comparison is performed");
        }
    }

    public void addComparator(Comparator comparator) {
        addComparatorWithOrder(comparator, false);
    }

    public void addComparatorWithOrder(Comparator comparator, boolean reverse) {
        ensureNotLocked();
        comparators.add(comparator);
        if (reverse) {
            // The bit index matches the comparator's list position, so the third comparator added
            // reversed sets bit 2.
            reverseMask.set(comparators.size() - 1);
        }
    }

    @Override
    public int compare(Object object1, Object object2) {
        // The emptiness check runs only once, on the call that locks the chain.
        if (!locked) {
            ensureNotEmpty();
            locked = true;
        }

        Iterator comparators = this.comparators.iterator();
        for (int comparatorIndex = 0; comparators.hasNext(); comparatorIndex++) {
            Comparator comparator = (Comparator) comparators.next();
            int retval = comparator.compare(object1, object2);
            // Later comparators are consulted only on ties. If the first returns 0 and a reversed
            // second returns 1, the result is -1. If every comparator ties, the result is 0.
            if (retval != 0) {
                // invert the order if it is a reverse sort
                if (reverseMask.get(comparatorIndex)) retval *= -1;
                return retval;
            }
        }
        return 0;
    }

    public ChainedComparator(List comparators, BitSet reverseMask) {
        this.comparators = comparators;
        this.reverseMask = reverseMask;
    }
}
