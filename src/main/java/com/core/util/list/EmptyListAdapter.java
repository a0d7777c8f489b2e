/*
 * Provides a one-row RecyclerView adapter that shows an icon and a message in place of an empty
 * list. The backing list holds exactly one bean: the no-argument constructor fills it with a
 * default image and text, the other constructor takes a caller's bean, and refresh swaps that bean
 * for a new one. The nested holder looks up its two views once in initView, then in initData fills
 * them from the inherited item field and stretches the row to the screen width.
 */
package com.core.util.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.core.R;
import com.core.base.BaseRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件描述：空视图适配器
 */
public class EmptyListAdapter extends RecyclerView.Adapter<EmptyListAdapter.ViewHolder> {

    /**
     * Sized for one element, since every constructor and refresh leave exactly one bean here.
     */
    private List<EmptyListBean> data = new ArrayList<>(1);

    /**
     * 默认设置空视图
     */
    public EmptyListAdapter() {
        data.add(new EmptyListBean(R.mipmap.common_bg_blank, "暂无数据"));
    }

    /**
     *  @param bean 空数据提示
     */
    public EmptyListAdapter(EmptyListBean bean) {
        // The given bean is stored as is, so its icon and text are what the row shows until
        // refresh replaces it.
        data.add(bean);
    }

    /**
     * 刷新空视图数据
     */
    public void refresh(EmptyListBean bean) {
        // The notify call rebinds a row already shown, so it takes the new icon and text.
        data.clear();
        data.add(bean);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_empty_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindData(position, getItem(position));
    }

    @Override
    public int getItemCount() {
        // The list always holds one bean after construction, so this returns 1 in practice; the
        // empty check only returns 0 for a list with nothing in it.
        return ObjectUtils.isEmpty(data) ? 0 : data.size();
    }

    public EmptyListBean getItem(int position) {
        // Positions outside 0 to count-1 return null instead of throwing, so a bad position
        // reaches the holder as a null item.
        if (position > -1 && position < getItemCount()) {
            return data.get(position);
        }
        return null;
    }

    static class ViewHolder extends BaseRecyclerViewHolder<EmptyListBean> {

        private ImageView imgIcon;
        private TextView text;

        public ViewHolder(View view) {
            super(view);
        }

        @Override
        public void initView() {
            super.initView();
            imgIcon = findViewById(R.id.img_icon);
            text = findViewById(R.id.text);
        }

        @Override
        public void initData() {
            super.initData();

            // Forcing the row to the full screen width keeps the placeholder centered across the
            // whole screen instead of taking its width from the parent layout.
            itemView.getLayoutParams().width = ScreenUtils.getScreenWidth();
            imgIcon.setImageResource(item.getIconRes());
            text.setText(item.getText());
        }
    }

}
