/*
 * Gives dialogs a shared shape. A subclass names its layout and wires its views in initView. The
 * owner supplies a confirm and cancel Callback through setCallback.
 */
package com.torvevel.lyprint.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * 弹窗基类：onCreateView 加载 getLayoutId() 后交给 initView
 */
public abstract class BaseFragmentDialog extends DialogFragment {

    /**
     * Stays null until setCallback is called, so subclasses must allow for a missing callback.
     */
    protected Callback callback;

    /**
     * These abstract methods have package access, so only subclasses in this package can implement
     * them.
     */
    abstract int getLayoutId();

    abstract void initView(View rootView);

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        // initView runs on the inflated view before it is returned, which is before the view is
        // attached to the dialog window.
        initView(rootView);
        return rootView;
    }

    public interface Callback {
        void confirm();

        void cancel();
    }
}
