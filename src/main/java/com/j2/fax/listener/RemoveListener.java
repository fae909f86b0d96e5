package com.j2.fax.listener;

/**
 * Told when a list row has been removed.
 */
public interface RemoveListener {

    /**
     * @param which the position of the removed row
     */
    void remove(int which);
}
