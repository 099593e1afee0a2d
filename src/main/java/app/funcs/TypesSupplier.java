/*
 * Defers computing types for a held Descriptor.Data: each invoke passes it to
 * Descriptor.Data.computeTypes and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class TypesSupplier implements ZeroArgFunction {
    private final Descriptor.Data target;

    public TypesSupplier(Descriptor.Data target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Descriptor.Data.computeTypes(target);
    }
}
