// Stand-in for the Google Play services API (com.google.android.gms.common.api), which no registry serves: a result delivered later on the main thread.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

    /**
     * Delivers the result to the callback on the main thread, at the latest after the timeout.
     */
    public abstract void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit units);
}
