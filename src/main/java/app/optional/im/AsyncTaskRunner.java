package app.optional.im;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The core's one background executor; results go back to the main looper.
 */
public final class AsyncTaskRunner {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "im-worker");
        thread.setDaemon(true);
        return thread;
    });

    private AsyncTaskRunner() {
    }

    /**
     * Runs the task in the background and hands its result, null when it threw, to the callback
     * on the main looper.
     */
    public static <T> void run(final AsyncTask<T> task, final AsyncCallback<T> callback) {
        EXECUTOR.execute(() -> {
            T result = null;
            try {
                result = task.runInBackground();
            } catch (Throwable e) {
                ImLogger.error("async task failed", e);
            }
            if (callback != null) {
                final T value = result;
                runOnMain(() -> callback.onResult(value));
            }
        });
    }

    static void runInBackground(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
