/*
 * Defers computing a held Scope's contents: each invoke passes it to Scope.computeContents and
 * returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class ContentsSupplier implements ZeroArgFunction {
    private final Scope target;

    public ContentsSupplier(Scope target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Scope.computeContents(target);
    }
}
