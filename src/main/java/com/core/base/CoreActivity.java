/*
 * Base activity that applies the saved language before anything else and tracks itself in
 * CoreActivityManager from creation to destruction. Its setup hooks stop early if initView
 * finished the page. It also offers a left-edge swipe that finishes the page, one reusable
 * progress dialog, and an RxManager whose subscriptions are disposed in onDestroy.
 */
package com.core.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.core.rxjava.RxManager;
import com.core.util.CoreActivityManager;
import com.core.util.LanguageUtil;

import io.reactivex.disposables.Disposable;

/**
 * 基础Activity：onCreate中依次 setContentView(getLayoutId()) → initView → setListener → init
 */
public abstract class CoreActivity extends AppCompatActivity {
    /**
     * The tag comes from the runtime class, so each subclass logs under its own name.
     */
    protected String TAG = getClass().getSimpleName();

    private ProgressDialog progressDialog;
    private RxManager rxManager;
    //侧滑返回的起点，-1表示不是从左边缘开始
    private float swipeStartX = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //使用保存的语言
        LanguageUtil.getInstance(this).applyLanguage(this);
        super.onCreate(savedInstanceState);
        // Added right after super.onCreate and removed in onDestroy, so every created instance
        // stays tracked until it is destroyed.
        CoreActivityManager.getInstance().addActivity(this);
        setContentView(getLayoutId());
        initView();
        // initView中已finish时不再继续
        if (isFinishing()) {
            return;
        }
        setListener();
        init(savedInstanceState);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    protected void initView() {
    }

    protected void setListener() {
    }

    protected void init(Bundle savedInstanceState) {
    }

    /**
     * 是否开启侧滑返回（从左边缘右滑超过屏幕宽度三分之一时关闭页面）
     */
    protected boolean swipeBackEnable() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnable()) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only a press that starts within 20dp of the left edge arms the swipe. Any
                    // other press stores -1, so its release is ignored.
                    swipeStartX = ev.getX() < SizeUtils.dp2px(20) ? ev.getX() : -1;
                    break;
                case MotionEvent.ACTION_UP:
                    // Finishes the page when the release lies more than a third of the screen
                    // width right of the start; on a 1080px-wide screen that is over 360px.
                    // Returning true consumes the release, so views below never receive it.
                    if (swipeStartX >= 0 && ev.getX() - swipeStartX > ScreenUtils.getScreenWidth() / 3f) {
                        swipeStartX = -1;
                        finish();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void showProgress(String msg) {
        showProgress(msg, true);
    }

    /**
     * @param cancelable 是否可按返回键取消
     */
    public void showProgress(String msg, boolean cancelable) {
        // A finishing activity gets no dialog, since its window is going away.
        if (isFinishing()) {
            return;
        }
        // One dialog is created lazily and reused. Later calls only update the message and
        // cancelable flag, and show the dialog if it is hidden.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(cancelable);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 没有显示时调用无影响
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 请求随页面销毁而取消
     */
    public void addDisposable(Disposable disposable) {
        // Created on first use, so an activity that never adds a subscription holds no manager.
        if (rxManager == null) {
            rxManager = new RxManager();
        }
        rxManager.add(disposable);
    }

    public void addDisposables(Disposable... disposables) {
        for (Disposable disposable : disposables) {
            addDisposable(disposable);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog before the window is torn down, then disposes every subscription added
        // through addDisposable.
        dismissProgress();
        if (rxManager != null) {
            rxManager.clear();
        }
        CoreActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
