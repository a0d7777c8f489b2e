/*
 * Base fragment that inflates getLayoutId and runs its setup hooks once the view exists, and ties
 * added subscriptions to the view's lifetime. isPrepared lets onUserVisible fire only while a
 * built view exists. isFirstResume keeps the first resume, which directly follows init, from
 * firing it a second time.
 */
package com.core.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.core.rxjava.RxManager;

import io.reactivex.disposables.Disposable;

/**
 * 基础Fragment：视图创建后依次 initView → setListener → init；
 * 在ViewPager中切换为可见、或返回时仍可见，回调onUserVisible
 */
public abstract class CoreFragment extends Fragment {
    private View rootView;
    private RxManager rxManager;
    //initView已执行
    private boolean isPrepared;
    //首次onResume紧跟init，不重复回调onUserVisible
    private boolean isFirstResume = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        setListener();
        init();
        // Set only after every hook has run, so a visibility hint that arrives during setup does
        // not call onUserVisible.
        isPrepared = true;
    }

    @LayoutRes
    protected abstract int getLayoutId();

    protected void initView() {
    }

    protected void setListener() {
    }

    public void init() {
    }

    /**
     * 页面对用户可见
     */
    public void onUserVisible() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // ViewPager can send this hint before the view exists. A hint that arrives before
        // onViewCreated is dropped, because init covers the first display.
        if (isVisibleToUser && isPrepared) {
            onUserVisible();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows init directly, so it is skipped. Later resumes, such as a
        // return from another page, call onUserVisible when this page is the visible one.
        if (isFirstResume) {
            isFirstResume = false;
        } else if (isPrepared && getUserVisibleHint()) {
            onUserVisible();
        }
    }

    //在根布局中查找子view
    public <V extends View> V findViewById(@IdRes int id) {
        // rootView is null before onCreateView, so lookups only work once the view has been
        // created.
        return rootView.findViewById(id);
    }

    public void addDisposable(Disposable disposable) {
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
    public void onDestroyView() {
        // Subscriptions end with the view, not the fragment. isPrepared is reset so hints while
        // the view is gone are ignored until it is rebuilt.
        if (rxManager != null) {
            rxManager.clear();
        }
        isPrepared = false;
        super.onDestroyView();
    }
}
