/*
 * Canvas that draws stickers over its child views and lets the user select, drag, flip, zoom,
 * rotate and delete them. A down on a sticker or a corner icon is intercepted. onTouchEvent then
 * picks a mode on down, changes the selected sticker's matrix on move, and reports taps, drags and
 * zooms to the listener on up. List order is both draw order and hit order, with the last item on
 * top. After changes that move a bottom edge, calculateMinHeight requests layout and onMeasure
 * grows the height to fit.
 */
package com.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * 贴纸画布：点选贴纸后可拖动，四角图标分别为 删除（左上）、水平翻转（右上）、缩放旋转（右下）、
 * 垂直翻转（左下）。高度不小于 minHeight，并随最下方贴纸增长。
 */
public class StickerView extends FrameLayout {
    private static final int ICON_DELETE = 0, ICON_FLIP = 1, ICON_ZOOM = 2, ICON_FLIP_VERTICAL = 3;
    // 添加位置
    private static final int POSITION_TOP = 2, POSITION_BOTTOM = 16;
    /**
     * MODE_NONE covers no touch and also the delete and flip taps, so moves after those taps do
     * nothing.
     */
    private static final int MODE_NONE = 0, MODE_DRAG = 1, MODE_ZOOM = 2;

    private final List<Sticker> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] iconColors = new int[4];
    private float iconRadius;
    /**
     * The selected sticker, or null; replace returns false if it is not in the list.
     */
    private Sticker handlingSticker;
    private OnStickerOperationListener listener;
    private boolean locked;
    private boolean constrained;
    private int minHeight;
    private int currentMode = MODE_NONE;
    /**
     * downX and downY stay fixed for tap detection on up, while lastX and lastY advance on every
     * move so a drag uses per-event steps.
     */
    private float downX, downY, lastX, lastY;
    /**
     * Distance and angle from the sticker's center to the finger when the zoom icon was pressed;
     * zoomAndRotate compares each move against them.
     */
    private float startDistance, startAngle;
    /**
     * The matrix at zoom start; every move rebuilds from it instead of stacking small changes.
     */
    private final Matrix downMatrix = new Matrix();
    private long lastClickTime;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        iconRadius = 12 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(0xFF2B7CF6);
    }

    /**
     * Takes effect on the next measure pass; calculateMinHeight triggers one.
     */
    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    /** 重新计算高度：不小于 minHeight，且容下最下方的贴纸 */
    public void calculateMinHeight() {
        // Only asks for layout; the height itself is worked out in onMeasure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height never drops below what the parent measured: measured 800, minHeight 600 and
        // lowest sticker bottom 950 give 950.
        int height = Math.max(getMeasuredHeight(), Math.max(minHeight, maxStickerBotomBound()));
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    /** 四角图标的颜色：删除红、翻转蓝、缩放绿、垂直翻转橙 */
    public void configDefaultIcons() {
        // Until this is called every color is 0, and dispatchDraw paints those icons gray.
        iconColors[ICON_DELETE] = 0xFFE53935;
        iconColors[ICON_FLIP] = 0xFF2B7CF6;
        iconColors[ICON_ZOOM] = 0xFF43A047;
        iconColors[ICON_FLIP_VERTICAL] = 0xFFFB8C00;
    }

    public void setLocked(boolean locked) {
        // Locking hides the border and icons and hands touches to FrameLayout, but it keeps the
        // selection.
        this.locked = locked;
        invalidate();
    }

    /** 拖动时贴纸中心不出画布 */
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    /**
     * @param position 2 画布顶部，16 最下方贴纸之下
     * @param gravity  水平对齐 Gravity.LEFT / CENTER_HORIZONTAL / RIGHT
     */
    public void addSticker(Sticker sticker, int position, int gravity) {
        // Any position other than 16 puts the sticker's top at y 0.
        float top = position == POSITION_BOTTOM ? maxStickerBotomBound() : 0;
        place(sticker, top, gravity);
        // Appended last, so it draws above earlier stickers and is hit before them.
        stickers.add(sticker);
        handlingSticker = sticker;
        if (listener != null) listener.onStickerAdded(sticker);
        calculateMinHeight();
        onHanldStickerChanged(sticker);
    }

    // 过宽的贴纸缩到画布宽度，放在 top 处
    private void place(Sticker sticker, float top, int gravity) {
        // Before the first layout getWidth is 0, so the screen width is used.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        // Scaling only shrinks and never enlarges: on a 1080-wide canvas a 2160-wide sticker gets
        // scale 0.5, and a 540-wide one keeps scale 1.
        float scale = Math.min(1f, (float) width / sticker.getWidth());
        float w = sticker.getWidth() * scale;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Any gravity other than LEFT or RIGHT centers the sticker: a 540-wide sticker on a
        // 1080-wide canvas gets left 270.
        float left = horizontal == Gravity.LEFT ? 0 : horizontal == Gravity.RIGHT ? width - w : (width - w) / 2;
        Matrix matrix = sticker.getMatrix();
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(left, top);
    }

    /** 选中贴纸（null 为取消选中）并通知 */
    public void onHanldStickerChanged(Sticker sticker) {
        handlingSticker = sticker;
        invalidate();
        if (listener == null) return;
        if (sticker == null) listener.onStickerUnSelected();
        else listener.onStickerSelected();
    }

    public Sticker getCurrentSticker() {
        return handlingSticker;
    }

    public void clearHandlingSticker() {
        onHanldStickerChanged(null);
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public void removeAllStickers() {
        stickers.clear();
        handlingSticker = null;
        invalidate();
    }

    public boolean replace(Sticker sticker) {
        return replace(sticker, true);
    }

    /**
     * 替换选中的贴纸；needStayState 时保留原位置、缩放和旋转（按宽度换算），否则放在原贴纸的顶部。
     * 没有选中贴纸时返回 false
     */
    public boolean replace(Sticker sticker, boolean needStayState) {
        if (handlingSticker == null) return false;
        int index = stickers.indexOf(handlingSticker);
        if (index < 0) return false;
        if (needStayState) {
            // preScale works in the new sticker's own space, so its mapped width matches the old
            // one and its top-left corner stays put. An old sticker 200 wide and a new one 400
            // wide give ratio 0.5, so both span the same width on screen. Heights can still
            // differ.
            float ratio = (float) handlingSticker.getWidth() / sticker.getWidth();
            sticker.getMatrix().set(handlingSticker.getMatrix());
            sticker.getMatrix().preScale(ratio, ratio);
        } else {
            // Rotation and flips are dropped; only the old top edge carries over.
            place(sticker, handlingSticker.getMappedBound().top, Gravity.CENTER_HORIZONTAL);
        }
        stickers.set(index, sticker);
        handlingSticker = sticker;
        calculateMinHeight();
        invalidate();
        return true;
    }

    /** 最下方贴纸的底边，没有贴纸时为 0 */
    public int maxStickerBotomBound() {
        float bottom = 0;
        for (Sticker sticker : stickers) {
            bottom = Math.max(bottom, sticker.getMappedBound().bottom);
        }
        // Rounded up so a partial pixel is covered, so 512.3 becomes 513. Stickers lying wholly
        // above 0 still give 0.
        return (int) Math.ceil(bottom);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Stickers are painted after the children, so they sit above child views.
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (handlingSticker == null || locked) return;
        float[] c = handlingSticker.getMappedCorners();
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            canvas.drawLine(c[i * 2], c[i * 2 + 1], c[j * 2], c[j * 2 + 1], borderPaint);
        }
        for (int icon = 0; icon < 4; icon++) {
            if (!iconShown(icon)) continue;
            iconPaint.setColor(iconColors[icon] == 0 ? Color.GRAY : iconColors[icon]);
            // The circles sit on the mapped corners, so after a horizontal flip the delete icon
            // follows its corner to the visual top right.
            canvas.drawCircle(c[icon * 2], c[icon * 2 + 1], iconRadius, iconPaint);
        }
    }

    // 图标序号即角的序号：左上、右上、右下、左下
    private boolean iconShown(int icon) {
        if (icon == ICON_FLIP) return handlingSticker.isShowRightTopIcon();
        if (icon == ICON_FLIP_VERTICAL) return handlingSticker.isShowLeftBottomIcon();
        return true;
    }

    private int findIcon(float x, float y) {
        if (handlingSticker == null) return -1;
        float[] c = handlingSticker.getMappedCorners();
        for (int icon = 0; icon < 4; icon++) {
            // Icons are checked in index order, so when the circles overlap on a tiny sticker the
            // lowest index wins. Hidden icons cannot be hit.
            if (iconShown(icon) && Math.hypot(x - c[icon * 2], y - c[icon * 2 + 1]) <= iconRadius * 1.5f) return icon;
        }
        return -1;
    }

    private Sticker findSticker(float x, float y) {
        // Walks from the end so the sticker drawn on top wins.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) return stickers.get(i);
        }
        return null;
    }

    private PointF center(Sticker sticker) {
        RectF bound = sticker.getMappedBound();
        return new PointF(bound.centerX(), bound.centerY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When unlocked, this view takes over a gesture only if the down lands on an icon or a
        // sticker; other touches reach the child views.
        if (locked) return super.onInterceptTouchEvent(ev);
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && (findIcon(ev.getX(), ev.getY()) >= 0 || findSticker(ev.getX(), ev.getY()) != null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                // Icons are checked before stickers, so a corner icon wins over a sticker lying
                // beneath it.
                int icon = findIcon(x, y);
                if (icon >= 0) {
                    onIconDown(icon, x, y);
                    return true;
                }
                Sticker touched = findSticker(x, y);
                if (touched == null) {
                    if (handlingSticker != null) onHanldStickerChanged(null);
                    // Returning false on empty space drops the rest of this gesture.
                    return false;
                }
                currentMode = MODE_DRAG;
                // 选中的贴纸移到最上层
                stickers.remove(touched);
                stickers.add(touched);
                onHanldStickerChanged(touched);
                if (listener != null) listener.onStickerTouchedDown(touched);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (handlingSticker == null) break;
                if (currentMode == MODE_DRAG) {
                    // A drag applies the step since the last event; a zoom recomputes from the
                    // state at down each time.
                    drag(x - lastX, y - lastY);
                } else if (currentMode == MODE_ZOOM) {
                    zoomAndRotate(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                onUp(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                currentMode = MODE_NONE;
                break;
        }
        return true;
    }

    private void onIconDown(int icon, float x, float y) {
        Sticker sticker = handlingSticker;
        currentMode = MODE_NONE;
        if (icon == ICON_DELETE) {
            // Delete happens on touch down, not on release. The listener sees onStickerUnSelected
            // first, then onStickerDeleted.
            stickers.remove(sticker);
            onHanldStickerChanged(null);
            calculateMinHeight();
            if (listener != null) listener.onStickerDeleted(sticker);
        } else if (icon == ICON_ZOOM) {
            currentMode = MODE_ZOOM;
            PointF c = center(sticker);
            downMatrix.set(sticker.getMatrix());
            startDistance = (float) Math.hypot(x - c.x, y - c.y);
            startAngle = (float) Math.toDegrees(Math.atan2(y - c.y, x - c.x));
            if (listener != null) listener.onStickerTouchedDown(sticker);
        } else {
            PointF c = center(sticker);
            // Scaling by -1 around the current center mirrors the sticker in place, so it does not
            // jump.
            if (icon == ICON_FLIP) sticker.getMatrix().postScale(-1, 1, c.x, c.y);
            else sticker.getMatrix().postScale(1, -1, c.x, c.y);
            invalidate();
            if (listener != null) listener.onStickerFlipped(sticker);
        }
    }

    private void drag(float dx, float dy) {
        if (constrained) {
            PointF c = center(handlingSticker);
            // The step is clamped so the center stays inside the view. A center at x 50 with dx
            // -80 becomes -50 and lands on 0; a center at x 1000 on a 1080-wide view with dx 200
            // becomes 80.
            dx = Math.max(-c.x, Math.min(dx, getWidth() - c.x));
            dy = Math.max(-c.y, Math.min(dy, getHeight() - c.y));
        }
        handlingSticker.getMatrix().postTranslate(dx, dy);
    }

    private void zoomAndRotate(float x, float y) {
        Matrix matrix = handlingSticker.getMatrix();
        matrix.set(downMatrix);
        // The center comes from downMatrix, so it is the same point used when the zoom started.
        RectF bound = new RectF(0, 0, handlingSticker.getWidth(), handlingSticker.getHeight());
        downMatrix.mapRect(bound);
        float cx = bound.centerX(), cy = bound.centerY();
        float distance = (float) Math.hypot(x - cx, y - cy);
        if (startDistance > 0 && distance > 0) {
            // Scale is relative to the press distance: a press 100 px from the center that is now
            // 150 px away gives scale 1.5. A press exactly on the center leaves the scale
            // unchanged.
            float scale = distance / startDistance;
            matrix.postScale(scale, scale, cx, cy);
        }
        // Screen y points down, so atan2 degrees grow clockwise, as postRotate does. Moving the
        // finger from 0 to 90 degrees turns the sticker 90 degrees clockwise.
        matrix.postRotate((float) Math.toDegrees(Math.atan2(y - cy, x - cx)) - startAngle, cx, cy);
    }

    private void onUp(float x, float y) {
        Sticker sticker = handlingSticker;
        int mode = currentMode;
        // The mode is cleared first; the saved copy decides which callbacks run.
        currentMode = MODE_NONE;
        if (sticker == null) return;
        calculateMinHeight();
        if (listener == null) return;
        if (mode == MODE_ZOOM) {
            listener.onStickerZoomFinished(sticker);
        } else if (mode == MODE_DRAG) {
            int slop = android.view.ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Movement under the touch slop on both axes counts as a tap. A tap within 300 ms of
            // the previous one is a double tap, and the time is updated either way, so a third
            // quick tap is another double tap.
            if (Math.abs(x - downX) < slop && Math.abs(y - downY) < slop) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 300) listener.onStickerDoubleTapped(sticker);
                else listener.onStickerClicked(sticker);
                lastClickTime = now;
            }
            listener.onStickerDragFinished(sticker);
        }
    }

    public interface OnStickerOperationListener {
        void onStickerAdded(@NonNull Sticker sticker);

        void onStickerClicked(@NonNull Sticker sticker);

        void onStickerDeleted(@NonNull Sticker sticker);

        void onStickerDragFinished(@NonNull Sticker sticker);

        void onStickerTouchedDown(@NonNull Sticker sticker);

        void onStickerZoomFinished(@NonNull Sticker sticker);

        void onStickerFlipped(@NonNull Sticker sticker);

        void onStickerDoubleTapped(@NonNull Sticker sticker);

        void onStickerUnSelected();

        void onStickerSelected();
    }
}
