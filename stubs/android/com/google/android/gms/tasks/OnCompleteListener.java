// Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks), which no registry serves: called when a Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
