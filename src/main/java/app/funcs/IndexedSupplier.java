/*
 * Holds a Container and an index fixed at construction; each invoke returns Invocable.computeAt
 * for that same pair, deferring the lookup.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

import model.Container;

class IndexedSupplier implements ZeroArgFunction {
    private final Container target;
    private final int index;

    public IndexedSupplier(Container target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public Object invoke() {
        return Invocable.computeAt(target, index);
    }
}
