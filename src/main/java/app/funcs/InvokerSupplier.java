/*
 * Defers computing an invoker for a held Invocable: each invoke passes it to
 * Invocable.computeInvoker and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class InvokerSupplier implements ZeroArgFunction {
    private final Invocable target;

    public InvokerSupplier(Invocable target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Invocable.computeInvoker(target);
    }
}
