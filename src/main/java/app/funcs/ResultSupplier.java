/*
 * Defers computing a held Invocable's result: each invoke passes it to Invocable.computeResult and
 * returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class ResultSupplier implements ZeroArgFunction {
    private final Invocable target;

    public ResultSupplier(Invocable target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Invocable.computeResult(target);
    }
}
