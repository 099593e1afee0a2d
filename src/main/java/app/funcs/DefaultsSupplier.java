/*
 * Defers computing defaults for a held Invocable: each invoke passes it to
 * Invocable.computeDefaults and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class DefaultsSupplier implements ZeroArgFunction {
    private final Invocable target;

    public DefaultsSupplier(Invocable target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Invocable.computeDefaults(target);
    }
}
