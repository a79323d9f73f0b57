package fr.minetor.pro.billeo;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs each task on a background thread and hands its outcome to exactly one of the callback's
 * two methods, on that thread.
 */
public class TaskRunner {
    private final Executor executor = Executors.newSingleThreadExecutor();

    public interface Callback<R> {
        void onComplete(R result);
        void onError(Exception e);
    }

    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            R result;
            try {
                result = callable.call();
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onComplete(result);
        });
    }
}
