/*
 * Shared stateless function that casts its argument to String and returns RoutingUtils.fromString
 * of it; other types throw ClassCastException.
 */
package app.ui;

import app.util.function.ComposeViewFactory;

class ButtonFactory implements ComposeViewFactory {
    public static final ButtonFactory INSTANCE = new ButtonFactory();

    public ButtonFactory() {
    }

    @Override
    public Object invoke(Object p1) {
        return RoutingUtils.fromString((String) p1);
    }
}
