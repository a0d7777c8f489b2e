// Stand-in for iText 5's Image (AGPL, not taken): hands on to OpenPDF's Image.
package com.itextpdf.text;

import java.io.IOException;

public class Image implements Element {
    public static final int MIDDLE = com.lowagie.text.Image.MIDDLE;

    private final com.lowagie.text.Image image;

    /**
     * iText 5's Image is abstract, but here it is a concrete wrapper around an OpenPDF image.
     */
    public Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    public static Image getInstance(String filename) throws DocumentException, IOException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(filename));
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    public void setAlignment(int alignment) {
        image.setAlignment(alignment);
    }

    public void scaleToFit(float fitWidth, float fitHeight) {
        image.scaleToFit(fitWidth, fitHeight);
    }

    @Override
    public com.lowagie.text.Element element() {
        return image;
    }
}
