/*
 * Defers computing a held Entry's value: each invoke passes the entry to
 * Invocable.computeEntryValue and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

import model.Entry;

class EntryValueSupplier implements ZeroArgFunction {
    private final Entry target;

    public EntryValueSupplier(Entry target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Invocable.computeEntryValue(target);
    }
}
