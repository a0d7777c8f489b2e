/*
 * A bottom-anchored, full-width dialog that offers two share targets and reports the chosen one by
 * code to an OnShareFromListener. Every close path, whether the close button, a target tap, the
 * back key or an outside touch, first plays a slide-out animation. The real dismiss or cancel
 * happens only when that animation ends. The canceled flag, set by cancel and reset by show,
 * decides at that point whether the dialog is cancelled or just dismissed. The two animations are
 * loaded on first use and reused afterwards.
 */
package com.torvevel.lyprint.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ScreenUtils;
import com.torvevel.lyprint.R;

public class ShareDialog extends Dialog {

    /**
     * These codes are the values passed to shareFrom: WEIXIN for the first target and
     * WEIXIN_CIRCLE for the second.
     */
    public static final String WEIXIN = "wx";
    public static final String WEIXIN_CIRCLE = "mom";

    private View btnClose;
    private View viewWeixin;
    private View viewFriend;

    private View alertView;
    private Animation inAnima, outAnima;
    /**
     * Set when closing starts through cancel, so the end of the animation knows to notify cancel
     * listeners instead of only dismissing.
     */
    private boolean canceled;
    private ShareDialog.OnShareFromListener mOnShareFromListener;

    public ShareDialog(@NonNull Context context) {
        super(context, R.style.BaseAlertTheme);
        initView();
    }

    public ShareDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected ShareDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        // setCancelable is applied after initView because initView forces cancelable to true. The
        // caller's value would otherwise be lost.
        initView();
        setCancelable(cancelable);
    }

    public void initView() {
        this.getWindow().setGravity(Gravity.BOTTOM);
        alertView = LayoutInflater.from(getContext()).inflate(R.layout.view_share, null);
        setContentView(alertView);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Stretches the inflated content to the full screen width, so with bottom gravity it spans
        // the screen edge to edge.
        alertView.getLayoutParams().width = ScreenUtils.getScreenWidth();
        btnClose = alertView.findViewById(R.id.btn_close);
        viewWeixin = alertView.findViewById(R.id.view_weixin);
        viewFriend = alertView.findViewById(R.id.view_friend);

        btnClose.setOnClickListener(v -> dismissWithAnima());
        viewWeixin.setOnClickListener(view -> {
            // The listener is called without a null check, so setOnShareFromListener must be
            // called before either target can be tapped.
            mOnShareFromListener.shareFrom(WEIXIN);
            dismissWithAnima();
        });
        viewFriend.setOnClickListener(view -> {
            mOnShareFromListener.shareFrom(WEIXIN_CIRCLE);
            dismissWithAnima();
        });

        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        // Cleared on each show so a cancel from an earlier showing does not turn a later plain
        // close into a cancel.
        canceled = false;
        super.show();
        alertView.startAnimation(inAnima());
    }

    public void dismissWithAnima() {
        // Only starts the slide-out. The dialog stays showing until the animation listener in
        // outAnima closes it.
        alertView.startAnimation(outAnima());
    }

    /**
     * Overridden so the back key and outside touches also animate out instead of closing at once;
     * the cancel listener hears of it when the animation ends.
     */
    @Override
    public void cancel() {
        canceled = true;
        dismissWithAnima();
    }

    private Animation inAnima() {
        // Loaded once and reused for every show.
        if (inAnima == null) {
            inAnima = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        }
        return inAnima;
    }

    private Animation outAnima() {
        if (outAnima == null) {
            outAnima = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_out);
            // The listener is attached only when the animation is first created, so it is never
            // added twice.
            outAnima.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Dismisses (or cancels) 10 ms later through a posted task, not from inside the
                    // animation callback itself.
                    new Handler().postDelayed(() -> {
                        // Calls super.cancel rather than cancel: the override would start the
                        // slide-out again instead of closing the dialog.
                        if (canceled) ShareDialog.super.cancel(); else dismiss();
                    }, 10);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return outAnima;
    }

    public interface OnShareFromListener {

        void shareFrom(String from);
    }

    public void setOnShareFromListener(ShareDialog.OnShareFromListener mOnShareFromListener) {
        this.mOnShareFromListener = mOnShareFromListener;
    }
}
