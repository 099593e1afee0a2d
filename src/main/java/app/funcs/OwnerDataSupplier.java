/*
 * Captures a nested Descriptor.Data and its owner Descriptor, and on each invoke passes both,
 * nested first, to Descriptor.Data.computeOwner.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class OwnerDataSupplier implements ZeroArgFunction {
    private final Descriptor.Data nested;
    private final Descriptor owner;

    public OwnerDataSupplier(Descriptor.Data nested, Descriptor owner) {
        this.nested = nested;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        return Descriptor.Data.computeOwner(nested, owner);
    }
}
