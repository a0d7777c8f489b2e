// Stand-in for iText 5's Font (AGPL, not taken): hands on to OpenPDF's Font.
package com.itextpdf.text;

import com.itextpdf.text.pdf.BaseFont;

public class Font {
    public static final int NORMAL = com.lowagie.text.Font.NORMAL;
    public static final int BOLD = com.lowagie.text.Font.BOLD;

    final com.lowagie.text.Font font;

    public Font(BaseFont baseFont, float size, int style) {
        font = new com.lowagie.text.Font(baseFont.baseFont(), size, style);
    }
}
