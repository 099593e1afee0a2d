/*
 * Casts each argument to java.lang.reflect.Method and returns Loader2.Methods.load for it;
 * INSTANCE is a shared stateless copy.
 */
package app.funcs;

import app.util.function.ComposeViewFactory;

import java.lang.reflect.Method;

class MethodMapper implements ComposeViewFactory {
    public static final MethodMapper INSTANCE = new MethodMapper();

    public MethodMapper() {}

    @Override
    public Object invoke(Object value) {
        return Loader2.Methods.load((Method) value);
    }
}
