/*
 * Defers computing a held Scope's lookup: each invoke passes it to Scope.computeLookup and returns
 * the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class LookupSupplier implements ZeroArgFunction {
    private final Scope target;

    public LookupSupplier(Scope target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Scope.computeLookup(target);
    }
}
