/*
 * Shows web-print shortcuts, each with an icon and a name, and opens the web print screen for the
 * one tapped. The adapter hands each position's bean to a static holder. The holder loads the
 * icon, sets the name, and routes to "/app/webprint" with the entry's URL as the "url" extra.
 */
package com.torvevel.lyprint.ui.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ObjectUtils;
import com.core.base.BaseRecyclerViewHolder;
import com.core.rxjava.RxViewHelper;
import com.core.widget.imageloader.CoreImageLoader;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.home.bean.WebPrintIndexBean;
import com.router.Router;

import java.util.List;

public class WebPrintIndexAdapter extends RecyclerView.Adapter<WebPrintIndexAdapter.ViewHolder> {

    private List<WebPrintIndexBean> data;

    public WebPrintIndexAdapter(List<WebPrintIndexBean> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_web_print_index, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindData(position, getItem(position));
    }

    /**
     * Returns null for positions out of range, which covers every position when data is null or
     * empty.
     */
    public WebPrintIndexBean getItem(int position) {
        return position > -1 && position < getItemCount() ? data.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return ObjectUtils.isEmpty(data) ? 0 : data.size();
    }

    static class ViewHolder extends BaseRecyclerViewHolder<WebPrintIndexBean> {

        private ImageView imgIcon;
        private TextView textName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void initView() {
            super.initView();
            imgIcon = findViewById(R.id.img_icon);
            textName = findViewById(R.id.text_name);
        }

        @Override
        public void initData() {
            super.initData();
            CoreImageLoader.load(item.getIcon(), imgIcon);
            textName.setText(item.getName());

            // The lambda reads the holder's item field when the click happens, so after the view
            // is rebound it opens the URL of the current item.
            RxViewHelper.setRxViewClicks((v) -> {
                Router.build("/app/webprint").withString("url", item.getUrl()).navigation();
            }, itemView);
        }
    }
}
