/*
 * Function bound to one LayerUtils instance that casts its argument to LocationHolder before
 * describing it.
 */
package app.ui;

import app.util.function.ComposeViewFactory;

class DescriptorFunction implements ComposeViewFactory {
    private final LayerUtils helper;

    public DescriptorFunction(LayerUtils helper) {
        this.helper = helper;
    }

    @Override
    public Object invoke(Object p1) {
        // describe is static, so the stored helper is passed in explicitly as its first argument.
        return LayerUtils.describe(this.helper, (LocationHolder) p1);
    }
}
