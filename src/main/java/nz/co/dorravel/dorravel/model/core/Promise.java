package nz.co.dorravel.dorravel.model.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its action on a background thread. Callbacks run on the main looper in the order they were
 * added, also when added after the promise settled. Only the first resolve or reject counts.
 */
public class Promise<T> {

    private final List<Callback<T>> thenCallbacks = new ArrayList<>();
    private final List<Callback<Exception>> errorCallbacks = new ArrayList<>();
    private boolean settled = false;
    private T result;
    private Exception error;

    public Promise(PromiseAction<T> action) {
        action.promise = this;
        new Thread(action::run).start();
    }

    public synchronized Promise<T> then(Callback<T> callback) {
        if (!settled) {
            thenCallbacks.add(callback);
        } else if (error == null) {
            post(callback, result);
        }

        return this;
    }

    public synchronized Promise<T> catchError(Callback<Exception> callback) {
        if (!settled) {
            errorCallbacks.add(callback);
        } else if (error != null) {
            post(callback, error);
        }

        return this;
    }

    // Called from any thread: the action's own, or the main looper when promises are nested.
    private synchronized void settle(T result, Exception error) {
        if (settled) {
            return;
        }

        settled = true;
        this.result = result;
        this.error = error;

        if (error == null) {
            for (Callback<T> callback : thenCallbacks) {
                post(callback, result);
            }
        } else {
            for (Callback<Exception> callback : errorCallbacks) {
                post(callback, error);
            }
        }
    }

    private static <R> void post(Callback<R> callback, R value) {
        new Handler(Looper.getMainLooper()).post(() -> callback.call(value));
    }

    public static abstract class PromiseAction<T> {

        private Promise<T> promise;

        public abstract void run();

        public void resolve(T result) {
            promise.settle(result, null);
        }

        public void reject(Exception error) {
            promise.settle(null, error);
        }
    }
}
