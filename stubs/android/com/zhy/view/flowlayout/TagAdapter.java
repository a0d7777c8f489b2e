// Stands in for zhy FlowLayout's TagAdapter (not served): the tags' data and views, and the selection hooks.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {
    private final List<T> datas;
    // 绑定的布局，选中集合变化时由它刷新
    TagFlowLayout layout;

    public TagAdapter(List<T> datas) {
        this.datas = datas;
    }

    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void onSelected(int position, View view) {
    }

    public void unSelected(int position, View view) {
    }

    /**
     * 设置选中项，状态变化的标签回调 onSelected / unSelected
     */
    public void setSelectedList(Set<Integer> set) {
        if (layout != null) {
            layout.setSelected(new HashSet<>(set));
        }
    }
}
