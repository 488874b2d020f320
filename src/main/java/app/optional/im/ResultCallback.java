package app.optional.im;

/**
 * The outcome of a core operation, always delivered on the main looper.
 */
public interface ResultCallback<T> {
    void onSuccess(T data);

    void onFailure(ImError error);
}
