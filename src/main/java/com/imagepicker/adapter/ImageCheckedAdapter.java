/*
 * Shows the images already chosen in the picker as thumbnails, one per ImageItemBean. refreshData
 * replaces the contents and redraws every row. Tapping a thumbnail opens the image preview route
 * over every chosen path, starting at the tapped one.
 */
package com.imagepicker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ObjectUtils;
import com.core.base.BaseRecyclerViewHolder;
import com.core.widget.imageloader.CoreImageLoader;
import com.imagepicker.ImagePickerActivity;
import com.imagepicker.R;
import com.imagepicker.model.ImageItemBean;
import com.router.Router;

import java.util.ArrayList;
import java.util.List;

public class ImageCheckedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy, so refreshData clears and refills the caller's
     * list in place.
     */
    private List<ImageItemBean> data;
    private ImagePickerActivity imagePickerActivity;

    public ImageCheckedAdapter(ImagePickerActivity imagePickerActivity, List<ImageItemBean> list) {
        this.data = list;
        this.imagePickerActivity = imagePickerActivity;
    }

    public void refreshData(List<ImageItemBean> list) {
        // clear runs before addAll, so the list passed in must be a different object from the one
        // held here. Passing the same list would leave it empty.
        data.clear();
        if (!ObjectUtils.isEmpty(list)) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_image_checked, parent, false);
        return new ImageItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BaseRecyclerViewHolder) {
            ((ImageItemHolder) holder).bindData(position, getItem(position));
        }
    }

    public ImageItemBean getItem(int position) {
        if (position > -1 && position < getItemCount()) {
            return data.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    class ImageItemHolder extends BaseRecyclerViewHolder<ImageItemBean> {
        private ImageView imgPrew;

        public ImageItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initView() {
            super.initView();
            imgPrew = findViewById(R.id.img_checked);
        }

        @Override
        public void initData() {
            super.initData();
            CoreImageLoader.load(item.path, imgPrew);
            imgPrew.setOnClickListener(v -> {
                ArrayList<String> paths = new ArrayList<>();
                for (ImageItemBean bean : data) {
                    // Every entry is added, with no path filtering and no offset, so the tapped
                    // holder's position is also its index in paths. For example, tapping the
                    // second thumbnail opens the preview at index 1.
                    paths.add(bean.path);
                }
                // Unlike the grid's preview call in ImageAdapter, this one also passes allowDelete
                // as true, along with the paths and the tapped position.
                Router.build("/imgpicker/imageprivew")
                        .withBoolean("allowDelete", true)
                        .withStringArrayList("paths", paths)
                        .withInt("currentIndex", position)
                        .navigation();
            });
        }
    }

}
