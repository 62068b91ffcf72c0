// Stand-in for the Google Play services Task (not served by any registry here), with only the
// members this app calls. Nothing here waits on a server or fails, so a task is made already
// completed with its result; listeners still run later, on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnCompleteListener<T> { void onComplete(Task<T> task); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        main.post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        main.post(() -> { if (!activity.isFinishing()) listener.onComplete(this); });
        return this;
    }

    /**
     * Always true, because unlike a real Task, this one never fails.
     */
    public boolean isSuccessful() { return true; }

    public T getResult() { return result; }

    public Exception getException() { return null; }
}
