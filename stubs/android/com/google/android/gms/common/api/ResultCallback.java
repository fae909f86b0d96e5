// Stand-in for the Google Play services API (com.google.android.gms.common.api), which no registry serves: receives a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
