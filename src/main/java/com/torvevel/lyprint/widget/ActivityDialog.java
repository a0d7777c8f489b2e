/*
 * Centered dialog that shows banner items in a ViewPager, with a close control. The one-argument
 * constructor builds the view through initView. setData then attaches a BannerAdapter, so it must
 * be called after initView has run.
 */
package com.torvevel.lyprint.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.home.adapter.BannerAdapter;
import com.torvevel.lyprint.ui.home.bean.BannerBean;

import java.util.List;

public class ActivityDialog extends Dialog {

    private View alertView;

    private View viewClose;

    private ViewPager viewPager;

    public ActivityDialog(@NonNull Context context) {
        super(context, R.style.BaseAlertTheme);
        initView();
    }

    /**
     * Does not call initView, so viewPager stays null until initView is called, and setData needs
     * it.
     */
    public ActivityDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ActivityDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void initView() {
        getWindow().setGravity(Gravity.CENTER);
        alertView = LayoutInflater.from(getContext()).inflate(R.layout.view_activity_dialog, null);
        viewClose = alertView.findViewById(R.id.view_close);
        viewPager = alertView.findViewById(R.id.viewpager);
        setContentView(alertView);
        // A view inflated with a null parent gets its layout params from setContentView, so this
        // sizing must come after that call. Width is the screen width minus 64dp, e.g. 1080 - 168
        // = 912 px at density 2.625. Height is 1.36 times that width, about 1240 px.
        alertView.getLayoutParams().width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(64);
        alertView.getLayoutParams().height = (int) ((ScreenUtils.getScreenWidth() - SizeUtils.dp2px(64)) * 1.36);
        viewClose.setOnClickListener(v -> {
            this.dismiss();
        });
        setCanceledOnTouchOutside(true);
    }

    public void dismissWithAnima(){
    }

    @Override
    public void show() {
        super.show();
    }

    public ActivityDialog setData(List<BannerBean> bannerBeans){
        // Replaces any earlier adapter and returns this, so show() can be chained.
        viewPager.setAdapter(new BannerAdapter(getContext(), bannerBeans, viewPager));
        return this;
    }

    @Override
    public void cancel() {
        super.cancel();
    }


}
