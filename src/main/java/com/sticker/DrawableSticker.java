/*
 * A sticker drawn from a Drawable and sized by the drawable's intrinsic size, with a floor of 1,
 * because drawables without an intrinsic size report -1.
 */
package com.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * 图片贴纸
 */
public class DrawableSticker extends Sticker {
    private final Drawable drawable;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public int getWidth() {
        return Math.max(1, drawable.getIntrinsicWidth());
    }

    @Override
    public int getHeight() {
        return Math.max(1, drawable.getIntrinsicHeight());
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // The bounds fill the sticker's own box; the matrix that Sticker.draw puts on the canvas
        // does the placing.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
    }
}
