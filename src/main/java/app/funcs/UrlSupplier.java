/*
 * Defers computing a URL for a held CacheUrlHelper: each invoke passes it to
 * CacheUrlHelper.computeUrl and returns the result.
 */
package app.funcs;

import app.util.function.ZeroArgFunction;

class UrlSupplier implements ZeroArgFunction {
    private final CacheUrlHelper target;

    public UrlSupplier(CacheUrlHelper target) {
        this.target = target;
    }

    @Override
    public Object invoke() {
        return CacheUrlHelper.computeUrl(target);
    }
}
