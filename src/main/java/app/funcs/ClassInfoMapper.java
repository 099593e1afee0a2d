/*
 * Casts each argument to Class and returns ImportTaskFragment.classInfo for it; INSTANCE is a
 * shared stateless copy.
 */
package app.funcs;

import app.util.function.ComposeViewFactory;

class ClassInfoMapper implements ComposeViewFactory {
    public static final ClassInfoMapper INSTANCE = new ClassInfoMapper();

    public ClassInfoMapper() {}

    @Override
    public Object invoke(Object value) {
        return ImportTaskFragment.classInfo((Class) value);
    }
}
