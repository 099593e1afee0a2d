/*
 * Contract turning an OkHttp Request into a Response, possibly throwing IOException.
 */
package app.cache;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public interface Loader2 {
    Response load(Request request) throws IOException;
}
