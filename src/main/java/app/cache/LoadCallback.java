package app.cache;

/** The load callback of the image loader (Picasso's callback under the app's name). */
public interface LoadCallback extends com.squareup.picasso.Callback {
    /**
     * Declared again so one implementation satisfies both this type and Picasso's Callback.
     */
    void onSuccess();

    void onError(Exception exception);
}
