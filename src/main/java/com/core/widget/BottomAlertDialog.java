/*
 * Builds a bottom sheet from a fixed layout: a white rounded block (layoutCustom) that holds
 * either one caller-supplied view or a list of text rows separated by thin lines, plus a cancel
 * text below it. Rows take their colors from an optional array that must be set beforehand,
 * falling back to colorPrimary. show slides the sheet in. dismissWithAnima, which the default
 * cancel handler uses, slides it out and dismisses when the animation ends, while cancel closes it
 * without the exit animation.
 */
package com.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.core.R;

public class BottomAlertDialog extends Dialog {
    private View alertView;
    private Animation inAnima;
    private Animation outAnima;

    private TextView textCancle;
    private LinearLayout layoutCustom;
    private int[] textColors;

    public BottomAlertDialog(@NonNull Context context) {
        super(context, R.style.BaseAlertTheme);
        // Only this constructor inflates the layout and looks up textCancle and layoutCustom;
        // setCustomView, setItems and show need the views made here.
        initView();
    }

    public BottomAlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BottomAlertDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void initView() {
        //放置在底部
        getWindow().setGravity(Gravity.BOTTOM);
        alertView = LayoutInflater.from(getContext()).inflate(R.layout.view_bottom_alert_dialog, null);
        setContentView(alertView);

        //宽度填充屏幕，高度自适应
        alertView.getLayoutParams().width = ScreenUtils.getScreenWidth();

        //取消
        textCancle = alertView.findViewById(R.id.text_cancle);
        layoutCustom = alertView.findViewById(R.id.layout_custom);

        // This is the default cancel action; setBtnCancleListener replaces the listener entirely,
        // so a replacement must dismiss on its own.
        textCancle.setOnClickListener(view -> {
            dismissWithAnima();
        });

        setCanceledOnTouchOutside(true);

    }

    public void setCustomView(View view){
        // Clears whatever rows or view were there before, unlike setItems, which appends.
        layoutCustom.removeAllViews();
        layoutCustom.setBackgroundResource(R.drawable.bg_write_fillet);
        layoutCustom.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setTextColors(int[] textColors){
        this.textColors = textColors;
    }

    private int getTextColor(int index){
        // A null or empty array and any out-of-range index all fall back to colorPrimary; with two
        // colors and three items, item 2 gets colorPrimary.
        if (ObjectUtils.isEmpty(textColors)){
            return getContext().getResources().getColor(R.color.colorPrimary);
        }else {
            if (index > -1 && index < textColors.length){
                return textColors[index];
            }else {
                return getContext().getResources().getColor(R.color.colorPrimary);
            }
        }
    }

    /**
     * Colors are read per row during this call, so setTextColors must come first. Rows are 49dp
     * tall and share one listener, which has to tell them apart by the clicked view. Existing
     * children are kept, so a second call appends. Three items give five children: row, line, row,
     * line, row.
     */
    public void setItems(String [] items,View.OnClickListener listener){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,SizeUtils.dp2px(49));
        params.gravity = Gravity.CENTER;
        int leng = items.length;
        int lastpostion = leng -1;
        for (int i = 0; i < leng; i++){
            String item = items[i];
            TextView textView = new TextView(getContext());
            textView.setText(item);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundColor(Color.WHITE);
            textView.setTextColor(getTextColor(i));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getContext().getResources().getDimension(R.dimen.text_normal));
            textView.setOnClickListener(listener);
            layoutCustom.addView(textView,params);

            // No divider goes after the last row; for an empty array lastpostion is -1 and the
            // loop body never runs.
            if (i != lastpostion){
                View lineView = new View(getContext());
                LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) getContext().getResources().getDimension(R.dimen.line_height));
                lineView.setBackgroundResource(R.color.line_color);
                layoutCustom.addView(lineView,line_params);
            }
        }
        layoutCustom.setBackgroundResource(R.drawable.bg_write_fillet);
    }

    public void setBtnCancleListener(View.OnClickListener listener){
        textCancle.setOnClickListener(listener);
    }

    @Override
    public void show() {
        super.show();
        alertView.startAnimation(inAnima());
    }

    public void dismissWithAnima() {
        alertView.startAnimation(outAnima());
    }

    @Override
    public void cancel() {
        // Back presses and outside touches land here and close the sheet without the exit
        // animation.
        super.cancel();
    }


    private Animation inAnima() {
        if (inAnima == null) {
            inAnima = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        }
        return inAnima;
    }

    private Animation outAnima() {
        if (outAnima == null) {
            outAnima = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_out);
            outAnima.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // Dismisses only after the slide-out ends; the listener is attached once
                    // because the animation object is cached.
                    new Handler().postDelayed(BottomAlertDialog.this::dismiss, 10L);
                }
            });
        }
        return outAnima;
    }


}
