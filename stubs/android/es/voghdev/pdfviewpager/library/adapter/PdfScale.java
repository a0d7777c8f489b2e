// Stand-in for PdfViewPager's PdfScale (not served): a zoom factor and its centre.
package es.voghdev.pdfviewpager.library.adapter;

public class PdfScale {
    private float scale = 1.0f;
    private float centerX = 0.0f;
    private float centerY = 0.0f;

    public float getScale() {
        return scale;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }
}
