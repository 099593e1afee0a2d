/*
 * Casts each argument to Class and returns ImportTaskFragment.superClass for it; INSTANCE is a
 * shared stateless copy.
 */
package app.funcs;

import app.util.function.ComposeViewFactory;

class ClassSuperMapper implements ComposeViewFactory {
    public static final ClassSuperMapper INSTANCE = new ClassSuperMapper();

    public ClassSuperMapper() {}

    @Override
    public Object invoke(Object value) {
        return ImportTaskFragment.superClass((Class) value);
    }
}
