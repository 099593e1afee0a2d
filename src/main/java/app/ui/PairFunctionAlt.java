/*
 * Same casts as PairFunction, but the RouteStoreHolder and Target pair goes to LayerUtils.merge
 * instead of combine.
 */
package app.ui;

import app.util.function.Function2;

class PairFunctionAlt implements Function2 {
    public static final PairFunctionAlt INSTANCE = new PairFunctionAlt();

    public PairFunctionAlt() {
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        return LayerUtils.merge((RouteStoreHolder) p1, (Target) p2);
    }
}
