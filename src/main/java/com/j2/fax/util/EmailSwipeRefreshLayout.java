package com.j2.fax.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh around a list that is not its direct child (the RecyclerView inside a
 * DragListView): the pull starts only when that list is scrolled to its top.
 */
public class EmailSwipeRefreshLayout extends SwipeRefreshLayout {

    private View scrollingView;

    public EmailSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view whose scroll position decides whether a downward swipe refreshes.
     */
    public void setScrollingView(View scrollingView) {
        this.scrollingView = scrollingView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollingView != null) {
            return scrollingView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
