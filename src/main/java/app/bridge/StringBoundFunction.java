/*
 * Function holding one fixed string, passing it with the incoming Endpoint option to
 * RoutingHelper.bind and returning that result.
 */
package app.bridge;

import app.util.function.ComposeViewFactory;

class StringBoundFunction implements ComposeViewFactory {
    private final String value;

    public StringBoundFunction(String value) {
        this.value = value;
    }

    @Override
    public Object invoke(Object p1) {
        return RoutingHelper.bind(this.value, (EndpointUrls.Endpoint.Option) p1);
    }
}
