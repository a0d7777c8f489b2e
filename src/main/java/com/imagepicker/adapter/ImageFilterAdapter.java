/*
 * Shows a row of image filters, each with a preview picture and a name, and tracks which one is
 * chosen. The chosen filter starts as the first in the list. Tapping a preview makes it the chosen
 * one and reports it through ImageFilterCheckedListener. When a row is bound, FilterHolder
 * highlights it if its item equals the chosen filter.
 */
package com.imagepicker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ObjectUtils;
import com.core.base.BaseRecyclerViewHolder;
import com.core.util.CoreUtil;
import com.imagepicker.R;
import com.imagepicker.model.ImageFilterBean;

import java.util.List;

public class ImageFilterAdapter extends RecyclerView.Adapter<ImageFilterAdapter.FilterHolder> {

    private List<ImageFilterBean> data;
    /**
     * Set in the constructor and on each tap; getCheckedFilter returns it.
     */
    private ImageFilterBean checkedFilter;
    private ImageFilterCheckedListener filterCheckedListener;

    public ImageFilterAdapter(List<ImageFilterBean> list, ImageFilterCheckedListener filterCheckedListener) {
        this.data = list;
        // The list must hold at least one filter, because list.get(0) throws on an empty list and
        // a null list fails here as well.
        this.checkedFilter = list.get(0);
        this.filterCheckedListener = filterCheckedListener;
    }

    @NonNull
    @Override
    public FilterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_filter_item, parent, false);
        return new FilterHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterHolder holder, int position) {
        holder.bindData(position, CoreUtil.getListItem(position, data));
    }

    @Override
    public int getItemCount() {
        return ObjectUtils.isEmpty(data) ? 0 : data.size();
    }

    public ImageFilterBean getCheckedFilter() {
        return checkedFilter;
    }

    class FilterHolder extends BaseRecyclerViewHolder<ImageFilterBean> {
        private ImageView imgPrew;
        private TextView textName;
        private FrameLayout layoutImg;

        public FilterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initView() {
            super.initView();
            textName = findViewById(R.id.text_name);
            imgPrew = findViewById(R.id.img_prew);
            layoutImg = findViewById(R.id.layout_img);
        }

        @Override
        public void initData() {
            super.initData();
            // Matching uses equals on the beans. Setting the background to 0 in the else branch
            // clears a highlight left on a reused holder.
            if (item.equals(checkedFilter)) {
                layoutImg.setBackgroundResource(R.drawable.bg_image_filter_checked);
            } else {
                layoutImg.setBackgroundResource(0);
            }
            textName.setText(item.getName());
            imgPrew.setImageResource(item.getResId());
            imgPrew.setOnClickListener(v -> {
                // The tap only records the choice and calls the listener. It does not rebind any
                // rows itself, so the highlight moves only when rows are bound again.
                checkedFilter = item;
                if (filterCheckedListener != null) {
                    filterCheckedListener.checked(item);
                }
            });
        }
    }

    public interface ImageFilterCheckedListener {
        void checked(ImageFilterBean filterBean);
    }

}
