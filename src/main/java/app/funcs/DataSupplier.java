/*
 * Defers building data for a held Descriptor: each invoke passes it to Descriptor.createData and
 * returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class DataSupplier implements ZeroArgFunction {
    private final Descriptor target;

    public DataSupplier(Descriptor target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Descriptor.createData(target);
    }
}
