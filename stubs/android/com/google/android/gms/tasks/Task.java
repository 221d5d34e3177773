/* STAND-IN for Google Play services' Task (Play services don't run here): a task already completed with its
 * result. */
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    /* The listener runs on the activity's main thread. */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        // The listener is never removed here, while the real Task drops an activity-scoped
        // listener when that activity stops.
        activity.runOnUiThread(() -> listener.onComplete(this));
        return this;
    }
}
