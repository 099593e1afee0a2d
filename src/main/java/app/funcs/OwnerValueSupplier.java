/*
 * Defers computing a held Holder's value: each invoke passes it to Holder.computeValue and returns
 * the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class OwnerValueSupplier implements ZeroArgFunction {
    private final Holder target;

    public OwnerValueSupplier(Holder target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Holder.computeValue(target);
    }
}
