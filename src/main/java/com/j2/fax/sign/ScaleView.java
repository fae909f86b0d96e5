package com.j2.fax.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.j2.fax.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A signature image placed on a fax page. It is a child of a DragScaleLayout, which is a WebView
 * and so an AbsoluteLayout. Its "original params" are width, height, x and y (the order of
 * AbsoluteLayout.LayoutParams) at the page's original zoom factor; DragScaleLayout.refreshLayout
 * scales them to the zoom on screen, and FragFaxPager turns them into page units when saving.
 * A transparent padding on every side is the touch area. The image is drawn from the top left,
 * so any height the image does not use ends up in the bottom padding. While selected, a frame and
 * a corner handle (the callouts) are drawn around it; the handle is where it is dragged to scale.
 */
public class ScaleView extends ImageView {
	public static final String LOG_TAG = "ScaleView";

	/**
	 * Touch area around the image, in dp.
	 */
	private static final int TOUCH_PADDING_DP = 12;

	private final String mSignatureImageId;
	private final float mPadding;
	private final ArrayList<Float> mOriginalParams = new ArrayList<Float>(Arrays.asList(0f, 0f, 0f, 0f));
	private final Paint mCalloutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ScaleView(Context context, Bitmap image, String signatureImageId) {
		super(context);
		mSignatureImageId = signatureImageId;
		int padding = Math.round(TOUCH_PADDING_DP * getResources().getDisplayMetrics().density);
		mPadding = padding;
		setPadding(padding, padding, padding, padding);
		setScaleType(ScaleType.FIT_START);
		setImageBitmap(image);

		mCalloutPaint.setColor(ContextCompat.getColor(context, R.color.signature_callout));
		mCalloutPaint.setStrokeWidth(padding / 6f);
	}

	/**
	 * Id of the stored signature image on the server; null for a text annotation.
	 */
	public String getSignatureImageId() {
		return mSignatureImageId;
	}

	/**
	 * The touch padding on the left, top and right, in pixels.
	 */
	public float getPadding() {
		return mPadding;
	}

	/**
	 * Bottom padding of a view of the given size: what is left below the image once it fills the
	 * width between the side paddings. For example, a 100x60 image in a 220x140 view with padding
	 * 10 is drawn 200x120, so 140 - 10 - 120 = 10 is left at the bottom.
	 */
	public float calculateBottomPadding(float padding, float width, float height) {
		Drawable image = getDrawable();
		if (image == null || image.getIntrinsicWidth() <= 0) {
			return padding;
		}
		float imageHeight = (width - 2 * padding) * image.getIntrinsicHeight() / image.getIntrinsicWidth();
		return Math.max(0, height - padding - imageHeight);
	}

	/**
	 * @param index 0 width, 1 height, 2 x, 3 y
	 */
	public float getOriginalParam(int index) {
		return mOriginalParams.get(index);
	}

	public ArrayList<Float> getOriginalParams() {
		return mOriginalParams;
	}

	public void setOriginalParams(float width, float height, float x, float y) {
		mOriginalParams.set(0, width);
		mOriginalParams.set(1, height);
		mOriginalParams.set(2, x);
		mOriginalParams.set(3, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isSelected()) {
			// Frame half way into the touch padding, and a filled handle on the bottom right corner.
			float inset = mPadding / 2;
			mCalloutPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mCalloutPaint);
			mCalloutPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(getWidth() - 2 * mPadding, getHeight() - 2 * mPadding, getWidth(), getHeight(), mCalloutPaint);
		}
	}
}
