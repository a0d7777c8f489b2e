// Stand-in for PdfViewPager's bitmap container (not served): one page-sized bitmap per page index, made on first use.
package es.voghdev.pdfviewpager.library.adapter;

import android.graphics.Bitmap;
import android.util.SparseArray;

public class BitmapContainer {
    private final SparseArray<Bitmap> bitmaps = new SparseArray<>();
    private final PDFPagerAdapter adapter;

    BitmapContainer(PDFPagerAdapter adapter) {
        this.adapter = adapter;
    }

    /** A bitmap of the first page's size times the adapter's render quality. */
    public Bitmap get(int index) {
        Bitmap bitmap = bitmaps.get(index);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap((int) (adapter.pageWidth * adapter.renderQuality),
                    (int) (adapter.pageHeight * adapter.renderQuality), Bitmap.Config.ARGB_8888);
            bitmaps.put(index, bitmap);
        }
        return bitmap;
    }

    void clear() {
        bitmaps.clear();
    }
}
