/*
 * Memoises a producer's output so the sequence can be replayed from the start. It grows without
 * bound, because reset only rewinds the read position.
 */
package app.util;

import java.util.ArrayList;

/**
 * Hands out objects from a producer and reuses the already produced ones after reset().
 */
public class ReplaySequence {

    public interface Producer {
        Object produce();
    }

    private int position;
    private ArrayList buffer = new ArrayList();
    private final Producer next;

    public ReplaySequence(Producer next) {
        this.next = next;
    }

    public Object next() {
        final int ts = buffer.size();
        Object element;
        // After producing a and b then resetting, next returns a, then b, and only then asks the
        // producer for a new element.
        if (position < ts) {
            element = buffer.get(position);
        } else {
            element = next.produce();
            buffer.add(element);
        }
        position++;
        return element;
    }

    public void reset() {
        position = 0;
    }


}
