/*
 * AsyncTaskRunner.run hands it the result on the main looper, null when the task threw.
 */
package app.optional.im;

public interface AsyncCallback<T> {
    void onResult(T result);
}
