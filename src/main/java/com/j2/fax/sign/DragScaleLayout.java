package com.j2.fax.sign;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

/**
 * One fax page: a WebView showing the page image, holding the ScaleViews (signatures and text)
 * placed on it as children. Children of a WebView scroll with the page but do not zoom with it,
 * so refreshLayout sizes and places them again from their original params whenever the zoom
 * changes.
 */
public class DragScaleLayout extends WebView {
	public static final String LOG_TAG = "DragScaleLayout";

	private DragScaleController mDragScaleController;
	private Activity mParentActivity;
	private int mPageNumber;
	/**
	 * Zoom the ScaleViews' original params refer to; 0 until first needed.
	 */
	private float mOriginalZoomFactor = 0;
	private float mLayoutScale = 0;

	public DragScaleLayout(Context context) {
		super(context);
	}

	public DragScaleController getDragScaleController() {
		return mDragScaleController;
	}

	public void setDragScaleController(DragScaleController controller) {
		mDragScaleController = controller;
	}

	/**
	 * The viewer's menu is refreshed through it when ScaleViews come and go, so Save is enabled
	 * only while there is something to save.
	 */
	public void setParentActivity(Activity activity) {
		mParentActivity = activity;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
	}

	/**
	 * Zoom factor the ScaleViews' original params refer to: page units times this factor give
	 * view pixels at that zoom. It follows the zoom on screen until the first ScaleView is placed
	 * and stays fixed from then on.
	 */
	public float getOriginalZoomFactor() {
		if (mOriginalZoomFactor <= 0) {
			mOriginalZoomFactor = getCurrentScale();
		}
		return mOriginalZoomFactor;
	}

	/**
	 * Current zoom relative to the original one, e.g. 2 after zooming in to twice the size.
	 */
	public float getZoomRatio() {
		return getCurrentScale() / getOriginalZoomFactor();
	}

	private float getCurrentScale() {
		float scale = getScale();
		return scale > 0 ? scale : 1;
	}

	/**
	 * Sizes and places every ScaleView for the zoom on screen.
	 */
	public void refreshLayout() {
		// Nothing placed yet, so nothing depends on the old factor (a spinner page loaded first
		// may have had another zoom).
		if (!containsScaleViews()) {
			mOriginalZoomFactor = getCurrentScale();
		}
		float ratio = getZoomRatio();
		mLayoutScale = getCurrentScale();
		Log.d(LOG_TAG, "refreshLayout page " + mPageNumber + ", zoom ratio " + ratio);
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ScaleView) {
				ScaleView scaleView = (ScaleView) getChildAt(i);
				scaleView.setLayoutParams(new AbsoluteLayout.LayoutParams(
						Math.round(scaleView.getOriginalParam(0) * ratio),
						Math.round(scaleView.getOriginalParam(1) * ratio),
						Math.round(scaleView.getOriginalParam(2) * ratio),
						Math.round(scaleView.getOriginalParam(3) * ratio)));
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Zooming moves the page, so this is where a new zoom is noticed.
		if (mLayoutScale > 0 && getCurrentScale() != mLayoutScale) {
			refreshLayout();
		}
	}

	public int getScaleViewCount() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ScaleView) {
				count++;
			}
		}
		return count;
	}

	public boolean containsScaleViews() {
		return getScaleViewCount() > 0;
	}

	/**
	 * Whether the page can still pan in the direction (negative: left, positive: right), so
	 * FragFaxPager lets it pan before swiping to the next page.
	 */
	public boolean canScrollHor(int direction) {
		return canScrollHorizontally(direction);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (child instanceof ScaleView && mParentActivity != null) {
			mParentActivity.invalidateOptionsMenu();
		}
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		if (child instanceof ScaleView && mParentActivity != null) {
			mParentActivity.invalidateOptionsMenu();
		}
	}
}
