/*
 * Holds a Holder and a name fixed at construction; each invoke returns Holder.computeNamed for
 * that pair, deferring the lookup.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class NamedSupplier implements ZeroArgFunction {
    private final Holder target;
    private final String name;

    public NamedSupplier(Holder target, String name) {
        this.target = target;
        this.name = name;
    }

    @Override
    public Object invoke() {
        return Holder.computeNamed(target, name);
    }
}
