package com.j2.fax.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.j2.fax.Main;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Decoding, scaling and turning of attachment and signature images. A uri without scheme is a
 * file path.
 */
public class BitmapUtil {

    /**
     * A fax page at fine resolution: 1728 dots across, 2200 lines for a letter page.
     */
    private static final int MAX_IMAGE_WIDTH = 1728;
    private static final int MAX_IMAGE_HEIGHT = 2200;
    private static final int THUMBNAIL_SIZE = 160;
    private static final int SIGNATURE_MAX_SIZE = 800;

    public static ArrayList<Integer> getMaxImageDimensions() {
        return new ArrayList<>(Arrays.asList(MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT));
    }

    private static InputStream open(Uri uri) throws IOException {
        if ("content".equals(uri.getScheme()) || "android.resource".equals(uri.getScheme())) {
            return Main.getContext().getContentResolver().openInputStream(uri);
        }
        return new FileInputStream(uri.getPath());
    }

    /**
     * Width and height of the image without decoding it; 0 and 0 when it is no image.
     */
    private static BitmapFactory.Options bounds(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) {
            BitmapFactory.decodeStream(in, null, options);
            if (options.outWidth < 0 || options.outHeight < 0) {
                options.outWidth = 0;
                options.outHeight = 0;
            }
        } catch (IOException e) {
            options.outWidth = 0;
            options.outHeight = 0;
        }
        return options;
    }

    /**
     * Pixels of the image (width times height).
     */
    public static long getBitmapArea(Uri uri) {
        BitmapFactory.Options options = bounds(uri);
        return (long) options.outWidth * options.outHeight;
    }

    /**
     * A landscape image is sent turned to portrait, so the fax page is filled.
     */
    public static boolean shouldRotateImage(Uri uri) {
        BitmapFactory.Options options = bounds(uri);
        return options.outWidth > options.outHeight;
    }

    /**
     * Largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(Uri uri, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = bounds(uri);
        // compare the long side with the long side
        int width = Math.min(options.outWidth, options.outHeight);
        int height = Math.max(options.outWidth, options.outHeight);
        int inSampleSize = 1;
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The image decoded at 1/sampleSize; null when it is no image.
     */
    public static Bitmap getBitmap(Uri uri, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        try (InputStream in = open(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap getBitmapWithin(Uri uri, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = bounds(uri);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth || options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        return getBitmap(uri, sampleSize);
    }

    /**
     * @throws IllegalArgumentException when the file is no image: its caller shows a generic icon
     */
    public static Bitmap getBitmapThumbnail(Uri uri) {
        Bitmap thumbnail = getBitmapWithin(uri, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        if (thumbnail == null) {
            throw new IllegalArgumentException("no image: " + uri);
        }
        return thumbnail;
    }

    public static Bitmap getBitmapFitToScreen(Uri uri) {
        DisplayMetrics metrics = Main.getContext().getResources().getDisplayMetrics();
        return getBitmapWithin(uri, metrics.widthPixels, metrics.heightPixels);
    }

    public static Bitmap getBitmapForSignature(Uri uri) {
        return getBitmapWithin(uri, SIGNATURE_MAX_SIZE, SIGNATURE_MAX_SIZE);
    }

    /**
     * A landscape bitmap turned a quarter clockwise; a portrait one as it is.
     */
    public static Bitmap convertToPortrait(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= bitmap.getHeight()) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A grey copy with the contrast set by value: 50 keeps it, 0 flattens it, 100 doubles it
     * (ink turns black, paper white).
     */
    public static Bitmap createContrast(Bitmap src, int value) {
        float contrast = value / 50f;
        float translate = (1f - contrast) * 128f;
        ColorMatrix grey = new ColorMatrix();
        grey.setSaturation(0);
        ColorMatrix matrix = new ColorMatrix(new float[]{
                contrast, 0, 0, 0, translate,
                0, contrast, 0, 0, translate,
                0, 0, contrast, 0, translate,
                0, 0, 0, 1, 0});
        matrix.preConcat(grey);
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(src, 0, 0, paint);
        return result;
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
