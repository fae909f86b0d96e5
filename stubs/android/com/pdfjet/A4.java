// Stand-in for the pdfjet library (com.pdfjet), which no registry serves: the A4 page size in points.
package com.pdfjet;

public class A4 {
    public static final float[] PORTRAIT = new float[]{595.0f, 842.0f};
    public static final float[] LANDSCAPE = new float[]{842.0f, 595.0f};
}
