package app.cache;

public interface LoadCallback {
    void onSuccess();

    void onError(Exception exception);
}
