/*
 * Defers computing parameters for a held Invocable: each invoke passes it to
 * Invocable.computeParameters and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class ParametersSupplier implements ZeroArgFunction {
    private final Invocable target;

    public ParametersSupplier(Invocable target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Invocable.computeParameters(target);
    }
}
