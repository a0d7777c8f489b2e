/*
 * ScrollView with a helper that draws dashed horizontal lines marking A4 page breaks. drawLine
 * recomputes the page height from the measured width using the 297:210 A4 ratio and draws one line
 * at the end of each full page.
 */
package com.torvevel.lyprint.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.utils.CommonUtils;

public class CustomScrollView extends ScrollView {

    private Paint linePaint;
    /**
     * A4 的高度
     */
    private int A4HEIGHT;
    /**
     * 间隔高度
     */
    private int intervalHeight = CommonUtils.A4_H;

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        A4HEIGHT = (int) (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(24)* 1.41);
        init();
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        A4HEIGHT = (int) (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(24)* 1.41);
        init();
    }

    public CustomScrollView(Context context) {
        super(context);
        A4HEIGHT = (int) (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(24)* 1.41);
        init();
    }

    private void init(){
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }


    private void drawLine(Canvas canvas){
        if (linePaint == null) {
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(getResources().getColor(R.color.page_color_gray));
            linePaint.setStrokeWidth(3);
            linePaint.setStyle(Paint.Style.STROKE);
            // Dash pattern of 50 px drawn and 50 px gap, repeated, with a phase of 1.
            linePaint.setPathEffect(new DashPathEffect(new float[]{50, 50, 50, 50}, 1));
        }
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();
        //A4纸高度
        this.A4HEIGHT = w * 297 / 210;
        // Only complete pages count. Height 3000 with a page of 1414 gives 2 lines, at y 1414 and
        // 2828; a height under one page draws none.
        int count = h / A4HEIGHT;
        //A4纸数量必须大于0才画
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                canvas.drawLine(0, A4HEIGHT * (i + 1), w, A4HEIGHT * (i + 1), linePaint);
            }
        }
    }
}
