// Stand-in for the Google Play services Task (not served by any registry here): a result that
// arrives once, with only the members this app calls. Listeners run on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnCompleteListener<T> { void onComplete(Task<T> task); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    /** Completes the task with a result, or with an exception when error is not null. */
    public synchronized void finish(T value, Exception error) {
        if (complete) return;
        complete = true;
        result = value;
        exception = error;
        for (Runnable listener : waiting) main.post(listener);
        waiting.clear();
    }

    private synchronized Task<T> listen(Runnable listener) {
        if (complete) main.post(listener); else waiting.add(listener);
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return listen(() -> { if (isSuccessful()) listener.onSuccess(result); });
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return listen(() -> { if (!activity.isFinishing()) listener.onComplete(this); });
    }

    public synchronized boolean isSuccessful() { return complete && exception == null; }

    public synchronized T getResult() {
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public synchronized Exception getException() { return exception; }
}
