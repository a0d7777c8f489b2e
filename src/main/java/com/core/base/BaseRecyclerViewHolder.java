/*
 * Gives RecyclerView holders fixed hooks: view lookup and listeners are set once per holder, and
 * data is refreshed on every bind.
 */
package com.core.base;

import android.content.Context;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 基础ViewHolder：创建时 initView → setListener，每次绑定时保存position和item后调用initData
 */
public class BaseRecyclerViewHolder<T> extends RecyclerView.ViewHolder {
    protected T item;
    protected int position;

    /**
     * initView and setListener run inside this constructor, so a subclass's own field initializers
     * have not run yet when its overrides of these hooks execute.
     */
    public BaseRecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
        initView();
        setListener();
    }

    public void initView() {
    }

    public void setListener() {
    }

    public void initData() {
    }

    /**
     * position and item are stored before initData, so that hook reads the values for the row
     * being bound.
     */
    public void bindData(int position, T item) {
        this.position = position;
        this.item = item;
        initData();
    }

    //在itemView中查找子view
    public <V extends View> V findViewById(@IdRes int id) {
        return itemView.findViewById(id);
    }

    public Context getContext() {
        return itemView.getContext();
    }
}
