package com.google.android.gms.tasks;

import java.util.concurrent.Callable;

/**
 * Stand-in for Google Play services' Task (play-services-tasks), which no registry here serves; it
 * carries the results of the ML Kit stand-ins. The work runs at once on the calling thread (the callers
 * are already on a background dispatcher), and each listener added afterwards hears the result at once.
 */
public final class Task<T> {
    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** Runs [work] now; a thrown exception makes this a failed task. */
    public static <T> Task<T> run(Callable<T> work) {
        try {
            return new Task<>(work.call(), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Runs the listener on the caller's thread before returning; Play services' Task calls it
        // on the main thread.
        if (failure == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) listener.onFailure(failure);
        return this;
    }
}
