/*
 * Defers computing a held Invocable's name: each invoke passes it to Invocable.computeName and
 * returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class NameSupplier implements ZeroArgFunction {
    private final Invocable target;

    public NameSupplier(Invocable target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Invocable.computeName(target);
    }
}
