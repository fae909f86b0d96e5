package com.j2.fax.listener;

/**
 * Told each time a dragged list row passes over another row.
 */
public interface DragListener {

    /**
     * @param from the position the dragged row is at
     * @param to   the position it is being dragged over
     */
    void onDrag(int from, int to);
}
