/*
 * Shared stateless no-argument function that returns the result of Defaults.create, calling it
 * again on each invocation.
 */
package app.ui;

import app.util.function.ZeroArgFunction;

class SupplierFunction implements ZeroArgFunction {
    public static final SupplierFunction INSTANCE = new SupplierFunction();

    public SupplierFunction() {
    }

    @Override
    public Object invoke() {
        return Defaults.create();
    }
}
