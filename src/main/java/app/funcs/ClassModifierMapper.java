/*
 * Casts each argument to Class and returns ImportTaskFragment.classModifiers for it; INSTANCE is a
 * shared, stateless copy.
 */
package app.funcs;

import app.util.function.ComposeViewFactory;

class ClassModifierMapper implements ComposeViewFactory {
    public static final ClassModifierMapper INSTANCE = new ClassModifierMapper();

    public ClassModifierMapper() {}

    @Override
    public Object invoke(Object value) {
        return ImportTaskFragment.classModifiers((Class) value);
    }
}
