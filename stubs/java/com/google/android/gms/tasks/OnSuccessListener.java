/*
 * Stand-in for Google Play services' OnSuccessListener (com.google.android.gms:play-services-tasks), as MainActivity's
 * push-token listener uses it: onSuccess(result) hears the task's result.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
