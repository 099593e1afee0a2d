/*
 * Casts each argument to Class and returns Loader2.Members.load for it; INSTANCE is a shared
 * stateless copy.
 */
package app.funcs;

import app.util.function.ComposeViewFactory;

class ClassMemberMapper implements ComposeViewFactory {
    public static final ClassMemberMapper INSTANCE = new ClassMemberMapper();

    public ClassMemberMapper() {}

    @Override
    public Object invoke(Object value) {
        return Loader2.Members.load((Class) value);
    }
}
