/*
 * Defers resolving a held Resolver: each invoke passes it to Resolver.resolve and returns the
 * result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class ResolvedSupplier implements ZeroArgFunction {
    private final Resolver target;

    public ResolvedSupplier(Resolver target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Resolver.resolve(target);
    }
}
