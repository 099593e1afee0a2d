/*
 * Defers computing a held Entry's key: each invoke passes the entry to Invocable.computeEntryKey
 * and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

import model.Entry;

class EntryKeySupplier implements ZeroArgFunction {
    private final Entry target;

    public EntryKeySupplier(Entry target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return Invocable.computeEntryKey(target);
    }
}
