// Stand-in for SimpleCropView's CropImageView (com.isseiaoki.simplecropview, not served): crop frame, ratio, rotate, crop.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;

/**
 * Shows the image fitted to the view with a movable crop frame (drag inside to move, drag a corner
 * to resize). The frame is kept in image pixels, so the crop is taken from the full image.
 */
public class CropImageView extends ImageView {

    /**
     * This stub has only FREE and CUSTOM, while the library's CropMode also offers fixed ratios
     * such as SQUARE and RATIO_4_3 and the circle modes.
     */
    public enum CropMode {FREE, CUSTOM}

    public enum RotateDegrees {
        /**
         * Only a quarter turn clockwise exists here, while the library also has 180, 270 and the
         * matching counter-clockwise turns.
         */
        ROTATE_90D(90);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap image;
    private RectF frame;
    private CropMode cropMode = CropMode.FREE;
    private int ratioX = 1;
    private int ratioY = 1;
    /**
     * This starts at 0 here, so until setMinFrameSizeInDp is called the frame can be shrunk to
     * nothing, while the library keeps a 50dp minimum by default.
     */
    private float minFrameSize;
    private float initialFrameScale = 1f;
    // 0 none, 1 moving the frame, 2 resizing from corner `corner`
    private int touchMode;
    private int corner;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setMinFrameSizeInDp(int dp) {
        minFrameSize = dp * getResources().getDisplayMetrics().density;
    }

    public void setInitialFrameScale(float scale) {
        initialFrameScale = scale;
        resetFrame();
    }

    public void setCustomRatio(int x, int y) {
        cropMode = CropMode.CUSTOM;
        ratioX = x;
        ratioY = y;
        resetFrame();
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        image = toBitmap(drawable);
        resetFrame();
    }

    public void rotateImage(RotateDegrees degrees) {
        if (image == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.value);
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        super.setImageDrawable(new BitmapDrawable(getResources(), image));
        resetFrame();
    }

    /**
     * Cuts the frame out of the image off the main thread; the callback runs on the main thread.
     */
    public void cropAsync(final CropCallback callback) {
        if (image == null || frame == null) {
            callback.onError(new IllegalStateException("no image to crop"));
            return;
        }
        final Bitmap src = image;
        final Rect r = new Rect();
        frame.round(r);
        r.intersect(0, 0, src.getWidth(), src.getHeight());
        new Thread(() -> {
            try {
                Bitmap out = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
                handler.post(() -> callback.onSuccess(out));
            } catch (Throwable e) {
                handler.post(() -> callback.onError(e));
            }
        }).start();
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // the largest frame of the ratio inside the image, times the initial scale, centred
    private void resetFrame() {
        if (image == null) {
            frame = null;
            return;
        }
        float iw = image.getWidth(), ih = image.getHeight();
        float w = iw, h = ih;
        if (cropMode == CropMode.CUSTOM) {
            if (w * ratioY > h * ratioX) w = h * ratioX / ratioY;
            else h = w * ratioY / ratioX;
        }
        w *= initialFrameScale;
        h *= initialFrameScale;
        frame = new RectF((iw - w) / 2, (ih - h) / 2, (iw + w) / 2, (ih + h) / 2);
        invalidate();
    }

    private float scale() {
        return Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
    }

    private RectF frameOnView() {
        float s = scale();
        float left = (getWidth() - image.getWidth() * s) / 2, top = (getHeight() - image.getHeight() * s) / 2;
        return new RectF(left + frame.left * s, top + frame.top * s, left + frame.right * s, top + frame.bottom * s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null || getWidth() == 0) return;
        // Only the dimmed surround and a white border are drawn here, while the library also draws
        // corner handles and guide lines.
        RectF f = frameOnView();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), f.top, paint);
        canvas.drawRect(0, f.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, f.top, f.left, f.bottom, paint);
        canvas.drawRect(f.right, f.top, getWidth(), f.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        canvas.drawRect(f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (frame == null || getWidth() == 0) return false;
        float s = scale();
        float x = event.getX() / s, y = event.getY() / s;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF f = frameOnView();
                float touch = 24 * getResources().getDisplayMetrics().density;
                float[] cx = {f.left, f.right, f.right, f.left}, cy = {f.top, f.top, f.bottom, f.bottom};
                touchMode = f.contains(event.getX(), event.getY()) ? 1 : 0;
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(event.getX() - cx[i]) < touch && Math.abs(event.getY() - cy[i]) < touch) {
                        touchMode = 2;
                        corner = i;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) moveFrame(x - lastX, y - lastY);
                else if (touchMode == 2) resizeFrame(x - lastX, y - lastY);
                invalidate();
                break;
            default:
                touchMode = 0;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void moveFrame(float dx, float dy) {
        dx = Math.max(-frame.left, Math.min(dx, image.getWidth() - frame.right));
        dy = Math.max(-frame.top, Math.min(dy, image.getHeight() - frame.bottom));
        frame.offset(dx, dy);
    }

    // moves the touched corner, the opposite one stays; a fixed ratio follows the width
    private void resizeFrame(float dx, float dy) {
        boolean left = corner == 0 || corner == 3, top = corner == 0 || corner == 1;
        float min = minFrameSize / scale();
        float w = Math.max(min, frame.width() + (left ? -dx : dx));
        float h = Math.max(min, frame.height() + (top ? -dy : dy));
        if (cropMode == CropMode.CUSTOM) h = w * ratioY / ratioX;
        float maxW = left ? frame.right : image.getWidth() - frame.left;
        float maxH = top ? frame.bottom : image.getHeight() - frame.top;
        if (w > maxW || h > maxH) return;
        if (left) frame.left = frame.right - w;
        else frame.right = frame.left + w;
        if (top) frame.top = frame.bottom - h;
        else frame.bottom = frame.top + h;
    }
}
