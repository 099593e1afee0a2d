/*
 * Defers computing type arguments for a held Invocable: each invoke passes it to
 * Invocable.computeTypeArguments and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class TypeArgumentsSupplier implements ZeroArgFunction {
    private final Invocable target;

    public TypeArgumentsSupplier(Invocable target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Invocable.computeTypeArguments(target);
    }
}
