// Stand-in for iText 5's Document (AGPL, not taken): hands on to OpenPDF's Document.
package com.itextpdf.text;

import com.lowagie.text.Rectangle;

public class Document {
    private final com.lowagie.text.Document document;

    public Document(Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom) {
        document = new com.lowagie.text.Document(pageSize, marginLeft, marginRight, marginTop, marginBottom);
    }

    /** The OpenPDF document, for PdfWriter. */
    public com.lowagie.text.Document document() {
        return document;
    }

    public void open() {
        document.open();
    }

    public boolean isOpen() {
        return document.isOpen();
    }

    public boolean add(Element element) throws DocumentException {
        try {
            return document.add(element.element());
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    public void close() {
        document.close();
    }
}
