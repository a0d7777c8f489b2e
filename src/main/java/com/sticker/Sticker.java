/*
 * Base class for items on a StickerView. Subclasses report a size and draw in their own box from
 * 0,0 to width,height, and the shared matrix maps that box into the view. Drawing, the corner and
 * bound helpers and the hit test all go through that one matrix, so they follow every move, scale,
 * rotation or flip applied to it. The other fields are plain data for callers.
 */
package com.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * 贴纸：内容按 matrix 画在 StickerView 上，可移动、缩放、旋转、翻转
 */
public abstract class Sticker {
    // 1 图片，6 文字
    private int stickerType;
    private String resPath;
    private String originResPath;
    private boolean showRightTopIcon = true;
    private boolean showLeftBottomIcon = true;
    /**
     * Handed out by reference, so StickerView edits it in place.
     */
    private final Matrix matrix = new Matrix();

    public abstract int getWidth();

    public abstract int getHeight();

    /** 在自身坐标（0,0,getWidth,getHeight）中绘制 */
    protected abstract void drawContent(Canvas canvas);

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        drawContent(canvas);
        canvas.restore();
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /** 四个角在 StickerView 中的位置：左上、右上、右下、左下 */
    public float[] getMappedCorners() {
        float[] points = {0, 0, getWidth(), 0, getWidth(), getHeight(), 0, getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    /**
     * Axis-aligned box around the mapped rectangle, so a rotated sticker's box is larger than the
     * sticker: a 100x100 sticker at 45 degrees gives about 141x141.
     */
    public RectF getMappedBound() {
        RectF bound = new RectF(0, 0, getWidth(), getHeight());
        matrix.mapRect(bound);
        return bound;
    }

    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        // The point is mapped back into the sticker's own box, so a rotated sticker is hit only
        // inside its outline. A matrix that cannot be inverted, such as one with zero scale, is
        // never hit.
        if (!matrix.invert(inverse)) return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= getWidth() && point[1] <= getHeight();
    }

    public int getStickerType() {
        return stickerType;
    }

    public void setStickerType(int stickerType) {
        this.stickerType = stickerType;
    }

    public String getResPath() {
        return resPath;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    public String getOriginResPath() {
        return originResPath;
    }

    public void setOriginResPath(String originResPath) {
        this.originResPath = originResPath;
    }

    public boolean isShowRightTopIcon() {
        return showRightTopIcon;
    }

    public void setShowRightTopIcon(boolean show) {
        this.showRightTopIcon = show;
    }

    public boolean isShowLeftBottomIcon() {
        return showLeftBottomIcon;
    }

    public void setShowLeftBottomIcon(boolean show) {
        this.showLeftBottomIcon = show;
    }
}
