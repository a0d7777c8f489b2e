/*
 * Shows a layout supplied by a subclass as a full-width sheet pinned to the bottom of the window.
 * show slides the sheet in, and cancel or dismissWithAnima slide it out. The one-argument
 * constructor inflates the layout and then runs the initView, setListener and init hooks in that
 * order, so subclasses fill in their views there. Both animations are loaded once and reused, and
 * the end of the exit animation is what actually dismisses the dialog.
 */
package com.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ScreenUtils;
import com.core.R;

public abstract class BaseBottomAlertDialog extends Dialog {
    private View alertView;
    private Animation inAnima;
    private Animation outAnima;


    public BaseBottomAlertDialog(@NonNull Context context) {
        super(context, R.style.BaseAlertTheme);
        // This runs inside the superclass constructor chain, so getLayoutId and the hooks execute
        // before a subclass's field initializers; fields given values in their declarations still
        // hold defaults inside them.
        initAlertView();
    }

    public BaseBottomAlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BaseBottomAlertDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * 初始化alertView
     */
    protected void initAlertView() {
        //放置在底部
        getWindow().setGravity(Gravity.BOTTOM);
        // The view is inflated without a parent; setContentView then attaches it with layout
        // params, which is why getLayoutParams below is non-null.
        alertView = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
        setContentView(alertView);

        //宽度填充屏幕，高度自适应
        alertView.getLayoutParams().width = ScreenUtils.getScreenWidth();

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        //初始化相关
        initView();
        setListener();
        init();
    }

    //在alertView中查找子view
    public final <T extends View> T findViewById(@IdRes int id) {
        // Searches only the inflated sheet; the method is final, so subclasses can't route lookups
        // elsewhere.
        return this.alertView.findViewById(id);
    }

    protected void initView() {
    }

    protected void setListener() {
    }

    protected void init() {
    }


    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }


    @Override
    public void show() {
        super.show();
        this.alertView.startAnimation(inAnima());
    }

    public void dismissWithAnima() {
        this.alertView.startAnimation(outAnima());
    }

    @Override
    public void cancel() {
        // Back presses and outside touches go through cancel, so they also play the slide-out
        // animation instead of closing at once.
        dismissWithAnima();
    }


    private Animation inAnima() {
        if (this.inAnima == null) {
            this.inAnima = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        }
        return this.inAnima;
    }

    private Animation outAnima() {
        if (this.outAnima == null) {
            this.outAnima = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_out);
            this.outAnima.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // Dismissal waits for the slide-out to finish, and the short post moves
                    // dismiss out of the animation callback; new Handler() binds to the looper of
                    // the thread running that callback.
                    new Handler().postDelayed(BaseBottomAlertDialog.this::dismiss, 10L);
                }
            });
        }
        return this.outAnima;
    }


}
