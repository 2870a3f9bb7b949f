/*
 * Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), as the Firebase stand-ins
 * use it: a result already at hand, handed to each success listener (addOnSuccessListener) on the main thread,
 * unless its activity has finished by then.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) listener.onSuccess(result);
            }
        });
        return this;
    }
}
