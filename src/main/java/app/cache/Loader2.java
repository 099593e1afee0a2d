package app.cache;

import app.http.HttpRequest;
import app.http.HttpResponse;

import java.io.IOException;

public interface Loader2 {
    HttpResponse load(HttpRequest request) throws IOException;
}
