package com.j2.fax.sign;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.j2.fax.R;
import com.j2.fax.activity.FaxViewer;
import com.j2.fax.dialog.AnnotationPopup;
import com.j2.fax.fragment.SignatureListFragment;
import com.j2.fax.helper.ToastHelper;

/**
 * Places signatures and text on one fax page (its drop target) and lets the user move and scale
 * them. A tap on a ScaleView reaches the viewer, which selects it through enableDragScale; the
 * selected view shows its callouts, follows the finger, and scales when its corner handle is
 * dragged. Selecting and deselecting also switch the viewer's signature options on and off.
 */
public class DragScaleController {
	public static final String LOG_TAG = "DragScaleController";

	private final Context mContext;
	private DragScaleLayout mDropTarget;
	private FragFaxPager mFaxPager;
	private FaxPager mOldFaxPager;
	private ScaleView mSelectedView;
	private boolean mCalloutsEnabled = false;

	public DragScaleController(Context context) {
		mContext = context;
	}

	/**
	 * The page new signatures and text are placed on.
	 */
	public void addDropTarget(DragScaleLayout dropTarget) {
		mDropTarget = dropTarget;
	}

	public void setFaxPager(FragFaxPager faxPager) {
		mFaxPager = faxPager;
	}

	/**
	 * The older viewer's pager: its viewer (FaxViewer) gets the taps and the signature options.
	 */
	public void setFaxPager(FaxPager faxPager) {
		mOldFaxPager = faxPager;
	}

	/**
	 * Signatures and text placed on the page.
	 */
	public int getNumSignatures() {
		return mDropTarget == null ? 0 : mDropTarget.getScaleViewCount();
	}

	/**
	 * Places the signature picked in the signature list (its image file and server id).
	 */
	public void addSignatureToFax(Intent data) {
		String filePath = data.getStringExtra(SignatureListFragment.SIGNATURE_FILEPATH);
		Bitmap image = filePath == null ? null : BitmapFactory.decodeFile(filePath);
		if (image == null) {
			Log.e(LOG_TAG, "addSignatureToFax: no image at " + filePath);
			ToastHelper.toastAlert(R.string.toast_failed_sign_signature).show();
			return;
		}
		placeScaleView(new ScaleView(mContext, image, data.getStringExtra(SignatureListFragment.SIGNATURE_IMAGE_ID)));
	}

	/**
	 * Places the text entered in AnnotationPopup. Blank text places nothing.
	 */
	public void addAnnotationToFax(Intent data) {
		String text = data.getStringExtra(AnnotationPopup.TEXT_ANNOTATION);
		if (text == null || text.trim().length() == 0) {
			return;
		}
		placeScaleView(new AnnotationView(mContext, text));
	}

	/**
	 * Adds the view in the middle of the visible part of the page, at most half the page wide,
	 * and selects it.
	 */
	private void placeScaleView(ScaleView scaleView) {
		Drawable image = scaleView.getDrawable();
		float padding = scaleView.getPadding();
		float imageWidth = image.getIntrinsicWidth();
		if (mDropTarget.getWidth() > 0) {
			imageWidth = Math.min(imageWidth, mDropTarget.getWidth() / 2f);
		}
		float width = imageWidth + 2 * padding;
		float height = imageWidth * image.getIntrinsicHeight() / image.getIntrinsicWidth() + 2 * padding;
		float x = mDropTarget.getScrollX() + (mDropTarget.getWidth() - width) / 2;
		float y = mDropTarget.getScrollY() + (mDropTarget.getHeight() - height) / 2;

		float ratio = mDropTarget.getZoomRatio();
		scaleView.setOriginalParams(width / ratio, height / ratio, Math.max(0, x / ratio), Math.max(0, y / ratio));
		scaleView.setOnClickListener(mOldFaxPager != null ? (FaxViewer) mOldFaxPager.getContext() : mFaxPager.getFaxViewer());
		scaleView.setOnTouchListener(mDragScaleTouchListener);
		mDropTarget.addView(scaleView);
		mDropTarget.refreshLayout();

		enableDragScale(scaleView, mDropTarget, scaleView);
	}

	public void removeSelectedSignature() {
		if (mSelectedView != null) {
			mDropTarget.removeView(mSelectedView);
			mSelectedView = null;
		}
		mCalloutsEnabled = false;
	}

	/**
	 * Selects the view for dragging and scaling.
	 */
	public void enableDragScale(View scaleView, DragScaleLayout layout, Object dragInfo) {
		Log.i(LOG_TAG, "enableDragScale page " + layout.getPageNumber() + ": " + dragInfo);
		if (mSelectedView != null && mSelectedView != scaleView) {
			mSelectedView.setSelected(false);
		}
		mSelectedView = (ScaleView) scaleView;
		mSelectedView.bringToFront();
		setCalloutsEnabled(true);
	}

	/**
	 * Shows or hides the callouts of the selected view; hiding them deselects it. The viewer's
	 * signature options follow.
	 */
	public void setCalloutsEnabled(boolean enable) {
		mCalloutsEnabled = enable && mSelectedView != null;
		if (mSelectedView != null) {
			mSelectedView.setSelected(mCalloutsEnabled);
			if (!mCalloutsEnabled) {
				mSelectedView = null;
			}
		}
		if (mFaxPager != null && mFaxPager.getFaxViewer() != null) {
			mFaxPager.getFaxViewer().setSignatureOptionsEnabled(mCalloutsEnabled);
		} else if (mOldFaxPager != null) {
			((FaxViewer) mOldFaxPager.getContext()).setSignatureOptionsEnabled(mCalloutsEnabled);
		}
	}

	public Boolean getCalloutsEnabled() {
		return mCalloutsEnabled;
	}

	/**
	 * Moves or scales the selected view. Touches on any other view are left to its click handling.
	 */
	private final View.OnTouchListener mDragScaleTouchListener = new View.OnTouchListener() {
		private float mLastX;
		private float mLastY;
		private boolean mScaling;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (view != mSelectedView || !mCalloutsEnabled) {
				return false;
			}
			ScaleView scaleView = (ScaleView) view;
			float padding = scaleView.getPadding();

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getRawX();
				mLastY = event.getRawY();
				// The corner handle scales; anywhere else drags.
				mScaling = event.getX() >= view.getWidth() - 2 * padding && event.getY() >= view.getHeight() - 2 * padding;
				// Keeps the pager from taking the gesture for a page swipe.
				view.getParent().requestDisallowInterceptTouchEvent(true);
				return true;

			case MotionEvent.ACTION_MOVE:
				float ratio = mDropTarget.getZoomRatio();
				float dx = (event.getRawX() - mLastX) / ratio;
				float dy = (event.getRawY() - mLastY) / ratio;
				mLastX = event.getRawX();
				mLastY = event.getRawY();

				float width = scaleView.getOriginalParam(0);
				float height = scaleView.getOriginalParam(1);
				float x = scaleView.getOriginalParam(2);
				float y = scaleView.getOriginalParam(3);
				if (mScaling) {
					// The width follows the finger and the height keeps the image's proportions.
					Drawable image = scaleView.getDrawable();
					float imageWidth = Math.max(2 * padding, width - 2 * padding + dx);
					width = imageWidth + 2 * padding;
					height = imageWidth * image.getIntrinsicHeight() / image.getIntrinsicWidth() + 2 * padding;
				} else {
					x = Math.max(0, x + dx);
					y = Math.max(0, y + dy);
				}
				scaleView.setOriginalParams(width, height, x, y);
				mDropTarget.refreshLayout();
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.getParent().requestDisallowInterceptTouchEvent(false);
				return true;

			default:
				return true;
			}
		}
	};
}
