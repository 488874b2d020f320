package app.optional.im;

/**
 * Work that runs on the core's background executor.
 */
public interface AsyncTask<T> {
    T runInBackground();
}
