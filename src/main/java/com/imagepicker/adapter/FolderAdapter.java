/*
 * Lists image folders, one row per ImageFolderBean, showing the folder's cover image, its name and
 * how many images it holds. FolderHolder fills each row from the item bound to it. Tapping a row
 * hands that folder back to the owning ImagePickerActivity through setCheckedFolder. The adapter
 * keeps the caller's list by reference and has no method to replace it.
 */
package com.imagepicker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.core.base.BaseRecyclerViewHolder;
import com.core.widget.imageloader.CoreImageLoader;
import com.imagepicker.ImagePickerActivity;
import com.imagepicker.R;
import com.imagepicker.model.ImageFolderBean;

import java.util.List;
import java.util.Locale;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy. It may be null, which getItemCount treats as
     * zero rows.
     */
    private List<ImageFolderBean> data;
    private ImagePickerActivity imagePickerActivity;

    public FolderAdapter(ImagePickerActivity imagePickerActivity, List<ImageFolderBean> list) {
        this.data = list;
        this.imagePickerActivity = imagePickerActivity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_folder_item, parent, false);
        return new FolderHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FolderHolder) {
            ((FolderHolder) holder).bindData(position, getItem(position));
        }
    }

    /**
     * Returns null for any position outside 0 to getItemCount() - 1, such as -1 or a stale index
     * after the list shrank, instead of throwing.
     */
    public ImageFolderBean getItem(int position) {
        if (position > -1 && position < getItemCount()) {
            return data.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    class FolderHolder extends BaseRecyclerViewHolder<ImageFolderBean> {
        ImageView imgPrew;
        TextView textPicCount;
        TextView textFolerName;

        public FolderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initView() {
            super.initView();
            imgPrew = findViewById(R.id.img_prew);
            textPicCount = findViewById(R.id.text_pic_count);
            textFolerName = findViewById(R.id.text_foler_name);
            // CENTER_CROP makes the cover fill the preview box, cropping whatever overflows rather
            // than letterboxing it.
            imgPrew.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void initData() {
            super.initData();
            CoreImageLoader.load(item.cover.path, imgPrew);
            textFolerName.setText(item.name);
            // A folder whose images list is null shows a count of 0 instead of failing. The number
            // is formatted with the device's default locale.
            int size = item.images == null ? 0 : item.images.size();
            textPicCount.setText(String.format(Locale.getDefault(), "%d张", size));
            itemView.setOnClickListener(v -> {
                imagePickerActivity.setCheckedFolder(item);
            });
        }
    }

}
