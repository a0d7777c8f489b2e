// Stand-in for iText 5's PngImage (AGPL, not taken): the PNG bytes read into OpenPDF's Image.
package com.itextpdf.text.pdf.codec;

import com.itextpdf.text.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PngImage {

    public static Image getImage(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return new Image(com.lowagie.text.Image.getInstance(bytes.toByteArray()));
    }
}
