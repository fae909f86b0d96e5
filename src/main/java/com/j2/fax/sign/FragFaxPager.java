package com.j2.fax.sign;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.j2.fax.R;
import com.j2.fax.fragment.FaxViewerFragment;
import com.j2.fax.helper.ToastHelper;
import com.j2.fax.http.Url;
import com.j2.fax.util.Keys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The pager of FaxViewerFragment: one DragScaleLayout per fax page. Signature and text actions go
 * to the DragScaleController of the current page; the stamp metadata for saving and forwarding is
 * gathered from every page.
 */
public class FragFaxPager extends ViewPager {
	public static final String LOG_TAG = "FragFaxPager";

	/*
	 * Vars
	 */
	private DragScaleLayout mDragScaleLayout;
	private DragScaleController mDragScaleController;
	private FaxViewerFragment mFaxViewer;

	/*
	 * Constructors
	 */
	public FragFaxPager(Context context) {
		super(context);
	}

	public FragFaxPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * Overrides
	 */

	@Override
	public void setOffscreenPageLimit(int limit) {
		try {
			// Failures are logged, never rethrown, as in setCurrentItem.
			super.setOffscreenPageLimit(limit);
			getAdapter().notifyDataSetChanged();
		} catch (Exception e) {
			Log.e(LOG_TAG, "setOffscreenPageLimit: " + e);
		}
	}

	@Override
	public void setCurrentItem(int item) {
		try {
			// The adapter is refreshed before moving; a missing adapter is logged, not rethrown.
			getAdapter().notifyDataSetChanged();
			super.setCurrentItem(item);
		} catch (Exception e) {
			Log.e(LOG_TAG, "setCurrentItem: " + e);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Without a current page there is nothing to show, so the viewer is closed. The event
		// still goes to the pager.
		if ((mDragScaleLayout == null || getChildCount() == 0) && mFaxViewer != null && mFaxViewer.getActivity() != null) {
			mFaxViewer.getActivity().finish();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected boolean canScroll(View child, boolean checkV, int dx, int x, int y) {
		// A page that is zoomed in pans first; the pager swipes only once it cannot move further.
		return child instanceof DragScaleLayout ? ((DragScaleLayout) child).canScrollHor(-dx) : super.canScroll(child, checkV, dx, x, y);
	}

	/*
	 * Public Methods
	 */

	public DragScaleLayout getCurrentDragScaleLayout() {
		return mDragScaleLayout;
	}

	/**
	 * @param pDSL the current DragScaleLayout, not null
	 */
	public void setCurrentDragScaleLayout(DragScaleLayout pDSL) {
		mDragScaleLayout = pDSL;
		mDragScaleController = mDragScaleLayout.getDragScaleController();
	}

	public DragScaleLayout getDragScaleLayoutAt(int pageIndex) {
		return (DragScaleLayout) getChildAt(pageIndex);
	}

	public DragScaleController getCurrentDragScaleController() {
		return mDragScaleLayout == null ? null : mDragScaleController;
	}

	public void setFaxViewer(FaxViewerFragment faxViewer) {
		mFaxViewer = faxViewer;
	}

	/**
	 * The viewer gets the clicks on ScaleViews and switches the signature options.
	 */
	public FaxViewerFragment getFaxViewer() {
		return mFaxViewer;
	}

	/**
	 * Whether any attached page holds a ScaleView.
	 */
	public boolean containScaleViews() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof DragScaleLayout && ((DragScaleLayout) getChildAt(i)).containsScaleViews()) {
				return true;
			}
		}
		return false;
	}

	public int getNumSignatures() {
		int c = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof DragScaleLayout) {
				c += ((DragScaleLayout) getChildAt(i)).getDragScaleController().getNumSignatures();
			}
		}
		return c;
	}

	/*
	 * Current page actions; setCurrentDragScaleLayout must have been called first.
	 */
	public void addSignatureToFax(Intent data) {
		mDragScaleController.addSignatureToFax(data);
	}

	public void addAnnotationToFax(Intent data) {
		mDragScaleController.addAnnotationToFax(data);
	}

	public void removeSelectedSignature() {
		mDragScaleController.removeSelectedSignature();
	}

	public void enableDragScale(View scaleView, Object pDragInfo) {
		mDragScaleController.enableDragScale(scaleView, mDragScaleLayout, pDragInfo);
	}

	public void setCalloutsEnabled(boolean enable) {
		mDragScaleController.setCalloutsEnabled(enable);
	}

	public Boolean getCalloutsEnabled() {
		return mDragScaleController.getCalloutsEnabled();
	}

	/**
	 * Saves the signed fax with all placed ScaleViews.
	 */
	public void saveScaleViews() {
		if (mDragScaleLayout != null && mFaxViewer != null) {
			mFaxViewer.saveFax(getStampQueryStringMetaData(true));
		} else {
			Log.i(LOG_TAG, "saveScaleViews FAIL");
			ToastHelper.toastAlert(R.string.toast_failed_saved_fax).show();
		}
	}

	/**
	 * Stamp metadata of every placed ScaleView: signatures under "ovrlyList" and text under
	 * "txtList", one entry each, in page units. Both lists are empty when nothing is placed.
	 *
	 * @param createAsQueryString whether the entries go into a query string (the save request)
	 *                            rather than form fields (forwarding)
	 */
	public Map<String, ArrayList<String>> getStampQueryStringMetaData(boolean createAsQueryString) {
		ArrayList<String> ovrlyList = new ArrayList<String>();
		ArrayList<String> txtList = new ArrayList<String>();

		for (int i = 0; i < getChildCount(); i++) {
			if (!(getChildAt(i) instanceof DragScaleLayout)) {
				continue;
			}
			DragScaleLayout lVDV = (DragScaleLayout) getChildAt(i);
			// View pixels at the original zoom back to page units. For example, an original zoom
			// factor of 2 gives a scale of 0.5, so 100 view pixels become 50.
			float scale = (1 / lVDV.getOriginalZoomFactor());
			int page_number = lVDV.getPageNumber();

			for (int scaleView_i = 0; scaleView_i < lVDV.getChildCount(); scaleView_i++) {
				if (lVDV.getChildAt(scaleView_i) instanceof AnnotationView) {
					AnnotationView av = (AnnotationView) lVDV.getChildAt(scaleView_i);
					float current_padding = av.getPadding();
					float touch_area_padding = current_padding * 2;
					float touch_area_bottom = current_padding + av.calculateBottomPadding(current_padding, av.getOriginalParam(0), av.getOriginalParam(1));
					txtList.add(Url.getSaveIndividualTextQueryString(
							page_number,
							av.getTextFont(),
							Math.round(av.calculateTextSize((av.getOriginalParam(1) - touch_area_bottom) * scale) - scale), // logical text height
							av.getTextAnnotation(),
							Math.round((av.getOriginalParam(2) + current_padding) * scale - scale),
							Math.round((av.getOriginalParam(3) + current_padding) * scale - scale),
							Math.round((av.getOriginalParam(0) - touch_area_padding) * scale),
							Math.round((av.getOriginalParam(1) - touch_area_bottom) * scale),
							createAsQueryString));

				} else if (lVDV.getChildAt(scaleView_i) instanceof ScaleView) {
					ScaleView sv = (ScaleView) lVDV.getChildAt(scaleView_i);
					float current_padding = sv.getPadding();
					float touch_area_padding = current_padding * 2;
					float touch_area_bottom = current_padding + sv.calculateBottomPadding(current_padding, sv.getOriginalParam(0), sv.getOriginalParam(1));
					// The image without the touch area around it.
					ovrlyList.add(Url.getSaveIndividualStampQueryString(
							page_number,
							sv.getSignatureImageId(),
							Math.round((sv.getOriginalParam(2) + current_padding) * scale),
							Math.round((sv.getOriginalParam(3) + current_padding) * scale),
							Math.round((sv.getOriginalParam(0) - touch_area_padding) * scale),
							Math.round((sv.getOriginalParam(1) - touch_area_bottom) * scale),
							createAsQueryString));
				}
			}
		}

		Map<String, ArrayList<String>> metaData = new HashMap<String, ArrayList<String>>();
		metaData.put(Keys.BundledIntentData.SIGNATURE_OVRLY_LIST, ovrlyList);
		metaData.put(Keys.BundledIntentData.SIGNATURE_TXT_LIST, txtList);
		return metaData;
	}
}
