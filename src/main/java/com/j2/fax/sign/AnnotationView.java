package com.j2.fax.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.j2.fax.R;

/**
 * A line of text placed on a fax page. The text is drawn once into an image one line high, so it
 * is dragged and scaled like a signature. When saving, the text itself is sent with a font size
 * worked out from the height of the box (calculateTextSize), and the server draws it.
 */
public class AnnotationView extends ScaleView {
	public static final String LOG_TAG = "AnnotationView";

	/**
	 * Font name sent with the text; the text on screen is drawn in the matching sans serif face.
	 */
	private static final String TEXT_FONT = "Helvetica";
	private static final float TEXT_SIZE_SP = 20;

	private final String mTextAnnotation;
	private final Paint mTextPaint;

	public AnnotationView(Context context, String textAnnotation) {
		super(context, drawText(context, textAnnotation), null);
		mTextAnnotation = textAnnotation;
		mTextPaint = createTextPaint(context);
	}

	public String getTextAnnotation() {
		return mTextAnnotation;
	}

	public String getTextFont() {
		return TEXT_FONT;
	}

	/**
	 * Size the text was drawn at, in pixels.
	 */
	public float getTextSize() {
		return mTextPaint.getTextSize();
	}

	/**
	 * Text size whose line is the given height. The drawn line is ascent plus descent high, so
	 * for example a font whose line is 1.2 times its size gives 50 for a height of 60.
	 */
	public float calculateTextSize(float height) {
		Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
		return height * mTextPaint.getTextSize() / (metrics.descent - metrics.ascent);
	}

	private static Paint createTextPaint(Context context) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setColor(ContextCompat.getColor(context, R.color.annotation_text));
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics()));
		return paint;
	}

	/**
	 * The text as an image exactly one line high and as wide as the text.
	 */
	private static Bitmap drawText(Context context, String text) {
		Paint paint = createTextPaint(context);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
		int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
		return bitmap;
	}
}
