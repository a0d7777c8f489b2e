// Stand-in for iText 5's Paragraph (AGPL, not taken): hands on to OpenPDF's Paragraph.
package com.itextpdf.text;

public class Paragraph implements Element {
    private final com.lowagie.text.Paragraph paragraph;

    public Paragraph(String text, Font font) {
        paragraph = font == null ? new com.lowagie.text.Paragraph(text) : new com.lowagie.text.Paragraph(text, font.font);
    }

    public void setAlignment(int alignment) {
        paragraph.setAlignment(alignment);
    }

    @Override
    public com.lowagie.text.Element element() {
        return paragraph;
    }
}
