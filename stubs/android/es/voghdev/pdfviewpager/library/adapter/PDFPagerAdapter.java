// Stand-in for PdfViewPager's PDFPagerAdapter (not served): the pages of a local PDF file, drawn by android.graphics.pdf.PdfRenderer.
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.io.IOException;

public class PDFPagerAdapter extends PagerAdapter {
    protected Context context;
    protected String pdfPath;
    protected PdfRenderer renderer;
    protected BitmapContainer bitmapContainer;
    protected int offScreenSize = 1;
    protected float renderQuality = 2.0f;
    int pageWidth;
    int pageHeight;

    /** A file that can't be opened as a PDF throws, as the platform renderer does. */
    public PDFPagerAdapter(Context context, String pdfPath) {
        this.context = context;
        this.pdfPath = pdfPath;
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (renderer.getPageCount() > 0) {
            PdfRenderer.Page first = renderer.openPage(0);
            pageWidth = first.getWidth();
            pageHeight = first.getHeight();
            first.close();
        }
        bitmapContainer = new BitmapContainer(this);
    }

    protected PdfRenderer.Page getPDFPage(PdfRenderer renderer, int position) {
        return renderer.openPage(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Each page is shown in a plain ImageView, so it cannot be zoomed; the library's adapter
        // puts each page in a zoomable PhotoView.
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        PdfRenderer.Page page = getPDFPage(renderer, position);
        Bitmap bitmap = bitmapContainer.get(position);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        view.setImageBitmap(bitmap);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return renderer == null ? 0 : renderer.getPageCount();
    }

    public void close() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        bitmapContainer.clear();
    }
}
