/*
 * Defers computing a held Link's target: each invoke passes it to Link.computeTarget and returns
 * the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class TargetSupplier implements ZeroArgFunction {
    private final Link target;

    public TargetSupplier(Link target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Link.computeTarget(target);
    }
}
