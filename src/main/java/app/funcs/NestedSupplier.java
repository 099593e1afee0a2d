/*
 * Captures an owner Descriptor and a nested Descriptor.Data, and on each invoke passes both, owner
 * first, to Descriptor.Data.computeNested.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class NestedSupplier implements ZeroArgFunction {
    private final Descriptor owner;
    private final Descriptor.Data nested;

    public NestedSupplier(Descriptor owner, Descriptor.Data nested) {
        this.owner = owner;
        this.nested = nested;
    }

    @Override
    public Object invoke() {
        return Descriptor.Data.computeNested(owner, nested);
    }
}
