package com.j2.fax.cache;

import java.io.Serializable;

/**
 * A cached object that goes stale a fixed time after it was last filled from the server.
 */
public abstract class TimedCacheObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 until the first setTimeLastCached, so a new object counts as expired.
     */
    private long timeLastCached = 0;

    /**
     * @return how long the object stays fresh, in milliseconds
     */
    protected abstract long getTimeoutMsecs();

    public void setTimeLastCached() {
        timeLastCached = System.currentTimeMillis();
    }

    public boolean isTimeoutExpired() {
        return timeLastCached <= 0 || System.currentTimeMillis() - timeLastCached > getTimeoutMsecs();
    }
}
