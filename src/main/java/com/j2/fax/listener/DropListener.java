package com.j2.fax.listener;

/**
 * Told when a dragged list row is let go.
 */
public interface DropListener {

    /**
     * @param from the position the row was dragged from
     * @param to   the position it was dropped at
     */
    void onDrop(int from, int to);
}
