// Stand-in for the pdfjet library (com.pdfjet), which no registry serves: an image (JPG, PNG or BMP) placed on a page; it is embedded as JPEG.
package com.pdfjet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Image {
    final byte[] jpeg;
    final int pixelWidth;
    final int pixelHeight;
    private float x;
    private float y;
    private float width;
    private float height;

    /**
     * @param imageType ImageType value (0 JPG, 1 PNG, 2 BMP); every decodable type is accepted
     */
    public Image(PDF pdf, InputStream in, int imageType) throws Exception {
        Bitmap decoded = BitmapFactory.decodeStream(in);
        in.close();
        if (decoded == null) {
            throw new IOException("Not an image");
        }
        // transparent parts become white paper
        Bitmap opaque = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(opaque);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(decoded, 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        opaque.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
        pixelWidth = decoded.getWidth();
        pixelHeight = decoded.getHeight();
        width = pixelWidth;
        height = pixelHeight;
        decoded.recycle();
        opaque.recycle();
    }

    /**
     * Top left corner on the page, in points from the page's top left.
     */
    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void scaleBy(float factor) {
        width *= factor;
        height *= factor;
    }

    public void drawOn(Page page) throws Exception {
        page.add(this, x, y, width, height);
    }
}
