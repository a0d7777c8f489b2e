// Stands in for zhy FlowLayout's TagFlowLayout (not served): one view per adapter item, a tap toggles its selection.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class TagFlowLayout extends FlowLayout {
    private TagAdapter adapter;
    private final Set<Integer> selected = new HashSet<>();

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        adapter.layout = this;
        removeAllViews();
        // Selection always restarts empty here, so a set passed to the adapter's setSelectedList
        // before this call is dropped. The library's TagFlowLayout marks that pre-checked set as
        // selected when the adapter is set.
        selected.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(this, i, adapter.getItem(i));
            final int position = i;
            view.setOnClickListener(v -> toggle(position, v));
            addView(view);
        }
    }

    public TagAdapter getAdapter() {
        return adapter;
    }

    /**
     * 选中项位置的副本
     */
    public Set<Integer> getSelectedList() {
        return new HashSet<>(selected);
    }

    // 选中状态先改变再回调，回调中可再次点击撤销
    private void toggle(int position, View view) {
        if (selected.remove(position)) {
            view.setSelected(false);
            adapter.unSelected(position, view);
        } else {
            selected.add(position);
            view.setSelected(true);
            adapter.onSelected(position, view);
        }
    }

    void setSelected(Set<Integer> set) {
        for (int i = 0; i < getChildCount(); i++) {
            if (set.contains(i) != selected.contains(i)) {
                toggle(i, getChildAt(i));
            }
        }
    }
}
