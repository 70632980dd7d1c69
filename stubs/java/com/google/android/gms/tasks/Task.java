/*
 * Stand-in for Google Play services' tasks API (not served). The stand-in services finish their
 * work on the calling thread, so a Task is created already complete: with a result or with an
 * exception. As in the library, a listener added later is scheduled on the main thread.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    private Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (mException == null) {
            onMain(() -> listener.onSuccess(mResult));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (mException != null) {
            onMain(() -> listener.onFailure(mException));
        }
        return this;
    }

    private static void onMain(Runnable r) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(r);
    }
}
