/*
 * Defers computing tiles for a held AbstractCachedTileLayer: each invoke passes that layer to
 * AbstractCachedTileLayer.computeTiles and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class TilesSupplier implements ZeroArgFunction {
    private final AbstractCachedTileLayer target;

    public TilesSupplier(AbstractCachedTileLayer target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return AbstractCachedTileLayer.computeTiles(target);
    }
}
