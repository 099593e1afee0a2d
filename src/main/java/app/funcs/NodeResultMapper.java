/*
 * Casts each argument to Node and returns Nodes.toResult for it; INSTANCE is a shared stateless
 * copy.
 */
package app.funcs;

import app.util.function.ComposeViewFactory;

import model.Node;

class NodeResultMapper implements ComposeViewFactory {
    public static final NodeResultMapper INSTANCE = new NodeResultMapper();

    public NodeResultMapper() {}

    @Override
    public Object invoke(Object value) {
        return Nodes.toResult((Node) value);
    }
}
