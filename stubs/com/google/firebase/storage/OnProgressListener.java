package com.google.firebase.storage;

/**
 * Stand-in for Firebase's OnProgressListener: hears a transfer's progress, on the main thread.
 */
public interface OnProgressListener<T> {

    void onProgress(T snapshot);
}
