// Stand-in for iText 5's DocumentException (AGPL, not taken): the checked form of OpenPDF's document errors.
package com.itextpdf.text;

public class DocumentException extends Exception {

    public DocumentException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
