/*
 * Defers computing members for a held Descriptor.Data: each invoke passes it to
 * Descriptor.Data.computeMembers and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class MembersSupplier implements ZeroArgFunction {
    private final Descriptor.Data target;

    public MembersSupplier(Descriptor.Data target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Descriptor.Data.computeMembers(target);
    }
}
