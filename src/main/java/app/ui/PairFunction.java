/*
 * Shared stateless function that casts its two inputs to RouteStoreHolder and Target and returns
 * LayerUtils.combine of them.
 */
package app.ui;

import app.util.function.Function2;

class PairFunction implements Function2 {
    public static final PairFunction INSTANCE = new PairFunction();

    public PairFunction() {
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        return LayerUtils.combine((RouteStoreHolder) p1, (Target) p2);
    }
}
