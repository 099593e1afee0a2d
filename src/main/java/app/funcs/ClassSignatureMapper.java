/*
 * Casts each argument to Class and returns Signatures.signatureOf for it; INSTANCE is a shared
 * stateless copy.
 */
package app.funcs;

import app.util.function.ComposeViewFactory;

class ClassSignatureMapper implements ComposeViewFactory {
    public static final ClassSignatureMapper INSTANCE = new ClassSignatureMapper();

    public ClassSignatureMapper() {}

    @Override
    public Object invoke(Object value) {
        return Signatures.signatureOf((Class) value);
    }
}
