/*
 * Describes a paper size in millimetres together with a print resolution, and converts those
 * lengths to device pixels.
 */
package com.torvevel.lyprint.utils.print;

class PaperInfo {
    float w;
    float h;
    float dpi;

    public PaperInfo(float wMM, float hMM, float dpi) {
        this.w = wMM;
        this.h = hMM;
        this.dpi = dpi;
    }

    public float aspectRatio() {
        return w / h;
    }

    public float widthOfPixel() {
        return mmToPixel(w);
    }

    public float mmToPixel(float mm) {
        // There are 25.4 mm per inch, so 50 mm at 203 dpi gives 50 / 25.4 * 203, about 399.6
        // pixels.
        return (float) (mm / 25.4 * dpi);
    }

    public float heightOfPxiel() {
        return mmToPixel(h);
    }

    public float widthOfPt() {
        return mmToPt(w);
    }

    public float heightOfPt() {
        return mmToPt(h);
    }

    public float mmToPt(float mm) {
        return 0;
    }
}
