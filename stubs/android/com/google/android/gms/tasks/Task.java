package com.google.android.gms.tasks;

/** Stand-in for Google Play services' Task (a device build takes the real SDK): an already finished result. */
public final class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) { this.result = result; this.error = error; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (error == null) l.onSuccess(result);
        return this;
    }
    public Task<T> addOnFailureListener(OnFailureListener l) {
        if (error != null) l.onFailure(error);
        return this;
    }
}
