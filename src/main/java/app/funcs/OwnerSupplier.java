/*
 * Defers computing the owner for a held SegmentClipper: each invoke passes it to
 * SegmentClipper.Data.computeOwner and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class OwnerSupplier implements ZeroArgFunction {
    private final SegmentClipper target;

    public OwnerSupplier(SegmentClipper target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return SegmentClipper.Data.computeOwner(target);
    }
}
