package app.optional.im;

/** TODO: removed once every part is written. */
final class Placeholder {
    static final ImError NOT_YET = new ImError(-9999, "not implemented");

    static <T> void fail(ResultCallback<T> callback) {
        if (callback != null) {
            AsyncTaskRunner.runOnMain(() -> callback.onFailure(NOT_YET));
        }
    }
}
