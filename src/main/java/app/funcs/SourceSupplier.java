/*
 * Defers computing a held Descriptor's source: each invoke passes it to
 * Descriptor.Data.computeSource and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class SourceSupplier implements ZeroArgFunction {
    private final Descriptor target;

    public SourceSupplier(Descriptor target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Descriptor.Data.computeSource(target);
    }
}
