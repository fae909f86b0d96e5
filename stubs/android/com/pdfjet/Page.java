// Stand-in for the pdfjet library (com.pdfjet), which no registry serves: one page of a PDF and the images drawn on it.
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

public class Page {
    final float width;
    final float height;
    final List<Placed> images = new ArrayList<>();

    static class Placed {
        final Image image;
        final float x;
        final float y;
        final float w;
        final float h;

        Placed(Image image, float x, float y, float w, float h) {
            this.image = image;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Adds a page of the given size (points, e.g. A4.PORTRAIT) to the document.
     */
    public Page(PDF pdf, float[] pageSize) throws Exception {
        this.width = pageSize[0];
        this.height = pageSize[1];
        pdf.pages.add(this);
    }

    void add(Image image, float x, float y, float w, float h) {
        images.add(new Placed(image, x, y, w, h));
    }
}
