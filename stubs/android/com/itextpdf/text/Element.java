// Stand-in for iText 5's Element (AGPL, not taken): a part of a document, handed on to OpenPDF.
package com.itextpdf.text;

public interface Element {

    /** The OpenPDF element this one stands for. */
    com.lowagie.text.Element element();
}
