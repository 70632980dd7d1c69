/*
 * Stand-in for Google Play services' tasks API (not served): the failure callback of a Task.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
