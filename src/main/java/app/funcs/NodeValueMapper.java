/*
 * Casts each argument to Node and returns Nodes.toValue for it; INSTANCE is a shared stateless
 * copy.
 */
package app.funcs;

import app.util.function.ComposeViewFactory;

import model.Node;

class NodeValueMapper implements ComposeViewFactory {
    public static final NodeValueMapper INSTANCE = new NodeValueMapper();

    public NodeValueMapper() {}

    @Override
    public Object invoke(Object value) {
        return Nodes.toValue((Node) value);
    }
}
