/*
 * Extends the PdfViewPager pager adapter with a way to render one PDF page into its cached bitmap,
 * and adds a builder for creating the adapter. getBitmap opens the page from the adapter's
 * renderer, reuses the bitmap held for that index, paints it white and renders the page over it at
 * display quality. The builder gathers settings in its fields; create passes the context and path
 * to the constructor and copies the off-screen size and render quality onto the new adapter.
 */
package com.torvevel.lyprint.ui.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.view.View;

import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;
import es.voghdev.pdfviewpager.library.adapter.PdfScale;
import es.voghdev.pdfviewpager.library.util.EmptyClickListener;

public class CustomPDFAdapter extends PDFPagerAdapter {
    public CustomPDFAdapter(Context ctx, String pdfUrl) {
        super(ctx, pdfUrl);
    }

    /**
     * Draws onto the bitmap the container already holds for this index instead of allocating one,
     * so the returned object is the one the container keeps.
     */
    public Bitmap getBitmap(int index) {
        PdfRenderer.Page pdfPage = getPDFPage(renderer, index);
        Bitmap bmp = bitmapContainer.get(index);
        Canvas canvas = new Canvas(bmp);
        // Transparent areas of the page end up white.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bmp, 0.0F, 0.0F, null);
        // The rect covers the whole bitmap, so the page is scaled to fill it.
        pdfPage.render(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows one open page at a time, so without this close the next getPDFPage
        // call would fail.
        pdfPage.close();
        return bmp;
    }

    public static class Builder {
        String pdfPath = "";
        float scale = 1.0F;
        float centerX = 0.0F;
        float centerY = 0.0F;
        int offScreenSize = 1;
        float renderQuality = 2.0F;
        Context context;
        View.OnClickListener pageClickListener;

        public Builder(Context context) {
            // Starting with an EmptyClickListener keeps the listener non-null, and
            // setOnPageClickListener keeps the current one when handed null.
            this.pageClickListener = new EmptyClickListener();
            this.context = context;
        }

        public CustomPDFAdapter.Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        /**
         * Sets scale and both center coordinates at once, overwriting values given earlier through
         * setScale, setCenterX or setCenterY.
         */
        public CustomPDFAdapter.Builder setScale(PdfScale pdfScale) {
            this.scale = pdfScale.getScale();
            this.centerX = pdfScale.getCenterX();
            this.centerY = pdfScale.getCenterY();
            return this;
        }

        public CustomPDFAdapter.Builder setCenterX(float centerX) {
            this.centerX = centerX;
            return this;
        }

        public CustomPDFAdapter.Builder setCenterY(float centerY) {
            this.centerY = centerY;
            return this;
        }

        public CustomPDFAdapter.Builder setRenderQuality(float renderQuality) {
            this.renderQuality = renderQuality;
            return this;
        }

        public CustomPDFAdapter.Builder setOffScreenSize(int offScreenSize) {
            this.offScreenSize = offScreenSize;
            return this;
        }

        public CustomPDFAdapter.Builder setPdfPath(String pdfPath) {
            this.pdfPath = pdfPath;
            return this;
        }

        public CustomPDFAdapter.Builder setOnPageClickListener(View.OnClickListener pageClickListener) {
            if (pageClickListener != null) {
                this.pageClickListener = pageClickListener;
            }

            return this;
        }

        /**
         * Each call builds a new adapter from the current field values, so one builder can make
         * several adapters.
         */
        public CustomPDFAdapter create() {
            CustomPDFAdapter customPdfPagerAdapter = new CustomPDFAdapter(this.context, this.pdfPath);
            customPdfPagerAdapter.offScreenSize = this.offScreenSize;
            customPdfPagerAdapter.renderQuality = this.renderQuality;
            return customPdfPagerAdapter;
        }
    }
}
