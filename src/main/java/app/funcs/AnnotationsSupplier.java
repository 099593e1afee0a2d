/*
 * Defers computing annotations for a held Invocable: each invoke passes it to
 * Invocable.computeAnnotations and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class AnnotationsSupplier implements ZeroArgFunction {
    private final Invocable target;

    public AnnotationsSupplier(Invocable target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Invocable.computeAnnotations(target);
    }
}
