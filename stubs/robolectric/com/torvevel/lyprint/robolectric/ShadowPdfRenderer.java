// Stand-in (test scope) for android.graphics.pdf.PdfRenderer, whose platform class throws under Robolectric: pages rendered with Apache PDFBox.
package com.torvevel.lyprint.robolectric;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** PdfRenderer backed by Apache PDFBox (the platform one needs libpdfium, which Robolectric lacks). */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    PDDocument document;
    PDFRenderer pdfBox;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // read the whole file through the descriptor without moving the caller's ownership of it
        FileChannel ch = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer buf = ByteBuffer.allocate((int) ch.size());
        long pos = 0;
        while (buf.hasRemaining()) {
            int n = ch.read(buf, pos);
            if (n < 0) break;
            pos += n;
        }
        try {
            document = Loader.loadPDF(buf.array());
        } catch (IOException e) {
            throw new IOException("not a PDF: " + e.getMessage(), e);   // the platform throws IOException too
        }
        pdfBox = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        checkOpen();
        return document.getNumberOfPages();
    }

    @Implementation
    protected boolean shouldScaleForPrinting() {
        return true;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        checkOpen();
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // Page is a final inner class with a private (PdfRenderer, int) constructor; its shadow replaces the body
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        checkOpen();
        closed = true;
        try {
            document.close();
            input.close();
        } catch (IOException ignored) {
            // as the platform: close() does not throw
        }
    }

    @Implementation
    protected void finalize() {
        // the real finalize() touches fields the shadowed constructor never set
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("Already closed");
    }
}
