/*
 * Casts each argument to Class and returns ImportTaskFragment.className for it; INSTANCE is a
 * shared stateless copy.
 */
package app.funcs;

import app.util.function.ComposeViewFactory;

class ClassNameMapper implements ComposeViewFactory {
    public static final ClassNameMapper INSTANCE = new ClassNameMapper();

    public ClassNameMapper() {}

    @Override
    public Object invoke(Object value) {
        return ImportTaskFragment.className((Class) value);
    }
}
