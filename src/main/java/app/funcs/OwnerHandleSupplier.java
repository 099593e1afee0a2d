/*
 * Defers computing a held Holder's handle: each invoke passes it to Holder.computeHandle and
 * returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class OwnerHandleSupplier implements ZeroArgFunction {
    private final Holder target;

    public OwnerHandleSupplier(Holder target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Holder.computeHandle(target);
    }
}
