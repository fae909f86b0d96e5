package com.j2.fax.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.j2.fax.R;
import com.j2.fax.listener.DragListener;
import com.j2.fax.listener.DropListener;
import com.j2.fax.listener.RemoveListener;

/**
 * List whose rows can be reordered by pressing a row's drag handle (R.id.iv_drag_handle) and
 * moving it. While the finger moves, each row crossed is reported to the DragListener as a swap of
 * neighbours, onDrag(from, to); on release the DropListener gets onDrop(start, end). A picture of
 * the dragged row follows the finger.
 */
public class DragAndDropListView extends ListView {

    private DragListener dragListener;
    private DropListener dropListener;
    private RemoveListener removeListener;

    private Bitmap dragBitmap;
    private final Paint dragPaint = new Paint();
    private int dragStartPosition;
    private int dragPosition;
    private int dragY;
    /** Distance from the top of the dragged row to the finger. */
    private int dragPointY;

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(160);
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    /**
     * Rows are removed by the adapter's remove button, which calls its own listener; the list keeps
     * the listener it is given alongside the drag and drop ones.
     */
    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                View handle = row.findViewById(R.id.iv_drag_handle);
                if (handle != null && x >= row.getLeft() + handle.getLeft() && x < row.getLeft() + handle.getRight()) {
                    startDragging(row, position, y);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragBitmap == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragY = (int) ev.getY();
                int target = pointToPosition(getWidth() / 2, dragY);
                if (target != INVALID_POSITION) {
                    moveDraggedRowTo(target);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDragging();
                dropListener.onDrop(dragStartPosition, dragPosition);
                invalidateViews();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragPointY, dragPaint);
        }
    }

    private void startDragging(View row, int position, int y) {
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragPointY = y - row.getTop();
        dragY = y;
        dragStartPosition = position;
        dragPosition = position;
        // Keeps an enclosing scroll view from taking the vertical moves of the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Moves the dragged row one neighbour at a time, so the rows in between keep their order.
     */
    private void moveDraggedRowTo(int target) {
        while (dragPosition < target) {
            dragListener.onDrag(dragPosition, dragPosition + 1);
            dragPosition++;
        }
        while (dragPosition > target) {
            dragListener.onDrag(dragPosition, dragPosition - 1);
            dragPosition--;
        }
    }

    private void stopDragging() {
        dragBitmap.recycle();
        dragBitmap = null;
        getParent().requestDisallowInterceptTouchEvent(false);
    }
}
