// Stand-in (test scope) for android.graphics.pdf.PdfRenderer.Page: one page of ShadowPdfRenderer, drawn with Apache PDFBox.
package com.torvevel.lyprint.robolectric;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer owner;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    private PDRectangle box() {
        return owner.document.getPage(index).getCropBox();
    }

    /** Like the platform: size in points (1/72 inch). */
    @Implementation
    protected int getWidth() {
        return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) box().getHeight();
    }

    /** transform == null scales the page to the bitmap (or to destClip), as the platform does. */
    @Implementation
    protected void render(Bitmap dest, Rect destClip, Matrix transform, int renderMode) {
        int w = dest.getWidth(), h = dest.getHeight();
        // 1. the page alone, on a transparent layer (PDFBox clears the area with the background colour first)
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = layer.createGraphics();
        g.setBackground(new Color(0, 0, 0, 0));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
        g.clipRect(clip.left, clip.top, clip.width(), clip.height());
        if (transform != null) {
            float[] v = new float[9];
            transform.getValues(v);
            g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
        } else {
            g.translate(clip.left, clip.top);
            g.scale(clip.width() / box().getWidth(), clip.height() / box().getHeight());
        }
        try {
            owner.pdfBox.renderPageToGraphics(index, g);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            g.dispose();
        }
        // 2. over what the bitmap already holds (the platform does not clear it either), then back via setPixels
        int[] px = new int[w * h];
        dest.getPixels(px, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        Graphics2D o = out.createGraphics();
        o.drawImage(layer, 0, 0, null);
        o.dispose();
        out.getRGB(0, 0, w, h, px, 0, w);
        dest.setPixels(px, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void finalize() {
    }
}
