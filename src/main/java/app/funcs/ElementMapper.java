/*
 * Casts each argument to Element and returns SegmentClipper.clip for it; INSTANCE is a shared
 * stateless copy.
 */
package app.funcs;

import app.util.function.ComposeViewFactory;

import model.Element;

class ElementMapper implements ComposeViewFactory {
    public static final ElementMapper INSTANCE = new ElementMapper();

    public ElementMapper() {}

    @Override
    public Object invoke(Object value) {
        return SegmentClipper.clip((Element) value);
    }
}
