/*
 * Turns touches on a list into three outcomes through TouchCallbacks: a tap, a left swipe that
 * deletes and, when SwipeType is Double, a right swipe that shows more actions. ACTION_DOWN
 * records the row under the finger, ACTION_MOVE decides whether the gesture has become a
 * horizontal swipe and drags that row, and ACTION_UP or ACTION_CANCEL settles the gesture and
 * clears its state through reset. Returning false for anything that is not a swipe leaves
 * scrolling and long presses to the list, and each non-swipe release that leaves the last row
 * visible asks for more data.
 */
package com.j2.fax.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Touch listener for a list: a tap on a row opens it, a row swiped to the left asks for a delete
 * and, with SwipeType Double, a row swiped to the right asks for more actions. Vertical scrolling
 * and long presses are left to the list itself.
 */
public class ListViewSwipeGesture implements View.OnTouchListener {

    /**
     * Only the left swipe (delete) is recognised.
     */
    public static final int Single = 1;
    /**
     * Left swipe deletes, right swipe shows more actions.
     */
    public static final int Double = 2;

    /**
     * Read by isSwipeAllowed each time a swipe direction is judged, so a change takes effect on
     * the next move.
     */
    public int SwipeType = Single;

    private final ListView listView;
    private final TouchCallbacks callbacks;
    /**
     * Pixels a finger must travel, on either axis, before a touch counts as moved or can become a
     * swipe.
     */
    private final int touchSlop;
    /**
     * A release this many milliseconds or more after the press is not a tap, which leaves it to
     * the list's long press.
     */
    private final int longPressTimeout;
    private final long animationTime;

    /**
     * State of the current gesture, set on ACTION_DOWN; when the press is on no row, downView
     * stays null and the following moves do nothing.
     */
    private float downX;
    private float downY;
    private long downTime;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    /**
     * swiping becomes true once per gesture and stays so until reset; moved marks any travel past
     * the slop, which rules out a tap.
     */
    private boolean swiping;
    private boolean moved;

    public interface TouchCallbacks {
        void showMore(int position);

        void delete(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);

        void OnClickListView(int position);

        void LoadDataForScroll(int count);
    }

    public ListViewSwipeGesture(ListView listView, TouchCallbacks callbacks, Activity activity) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(activity);
        touchSlop = vc.getScaledTouchSlop();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        animationTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                swiping = false;
                moved = false;
                // Positions count from the start of the adapter, so the first visible position is
                // subtracted to find the child view.
                downPosition = listView.pointToPosition((int) downX, (int) downY);
                downView = downPosition == ListView.INVALID_POSITION ? null
                        : listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                // false lets the list see the press as well, so it can still scroll or long press
                // if no swipe follows.
                return false;

            case MotionEvent.ACTION_MOVE: {
                if (downView == null) {
                    return false;
                }
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                    moved = true;
                }
                // With a slop of 16, dx -30 and dy 10 start a swipe, while dx -30 and dy 20 do
                // not, since 30 is not more than twice 20.
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY) * 2
                        && isSwipeAllowed(deltaX)) {
                    swiping = true;
                    // Keeps the list's parents from taking the rest of the gesture as their own
                    // scroll.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list saw the down event; cancel its own handling so no long press or
                    // click follows the swipe.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    // In Single mode, a finger that comes back right of where it began leaves the
                    // row at rest instead of sliding it right.
                    downView.setTranslationX(isSwipeAllowed(deltaX) ? deltaX : 0);
                    // Consuming the move keeps the list from scrolling while a row is dragged.
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (swiping) {
                    float deltaX = event.getX() - downX;
                    int position = downPosition;
                    // The row always slides back; taking it out of the list is left to the
                    // callbacks.
                    slideBack(downView);
                    // A row counts as swiped once it has been dragged a third of its width.
                    if (Math.abs(deltaX) > downView.getWidth() / 3f && isSwipeAllowed(deltaX)) {
                        // For a 900-pixel row the threshold is 300: deltaX -320 deletes, +320
                        // shows more in Double mode, and -250 only slides back.
                        if (deltaX < 0) {
                            callbacks.delete(position);
                            // delete runs before onDismiss, which gets the one position wrapped in
                            // an array.
                            callbacks.onDismiss(listView, new int[]{position});
                        } else {
                            callbacks.showMore(position);
                        }
                    }
                    reset();
                    return true;
                }
                // A tap needs no travel past the slop, a real row and a release before the
                // long-press timeout.
                if (!moved && downPosition != ListView.INVALID_POSITION
                        && event.getEventTime() - downTime < longPressTimeout) {
                    callbacks.OnClickListView(downPosition);
                }
                // Runs after taps and scrolls alike whenever the last row is visible, so the
                // callback can be asked for the same count more than once.
                if (listView.getCount() > 0 && listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    callbacks.LoadDataForScroll(listView.getCount());
                }
                reset();
                return false;
            }

            // A cancelled gesture puts the row back and reports nothing.
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    slideBack(downView);
                }
                reset();
                return false;

            default:
                return false;
        }
    }

    private boolean isSwipeAllowed(float deltaX) {
        // Left swipes are always allowed; right swipes only with SwipeType Double.
        return deltaX < 0 || SwipeType == Double;
    }

    private void slideBack(View row) {
        if (row != null) {
            row.animate().translationX(0).setDuration(animationTime);
        }
    }

    /**
     * downX, downY and downTime are left as they are; the next ACTION_DOWN overwrites them.
     */
    private void reset() {
        swiping = false;
        moved = false;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
    }
}
