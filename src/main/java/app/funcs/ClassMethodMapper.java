/*
 * Casts each argument to Class and returns ImportTaskFragment.classMethods for it; INSTANCE is a
 * shared stateless copy.
 */
package app.funcs;

import app.util.function.ComposeViewFactory;

class ClassMethodMapper implements ComposeViewFactory {
    public static final ClassMethodMapper INSTANCE = new ClassMethodMapper();

    public ClassMethodMapper() {}

    @Override
    public Object invoke(Object value) {
        return ImportTaskFragment.classMethods((Class) value);
    }
}
