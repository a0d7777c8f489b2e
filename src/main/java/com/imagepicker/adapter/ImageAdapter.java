/*
 * Feeds the picker's image grid, where each cell shows one ImageItemBean. When the activity's
 * showTakePhoto flag is set, an extra first cell opens the camera. The constructor and refreshData
 * both build a private list with that take-photo entry first and the images after it, so grid
 * positions shift by one in that case. ImageItemHolder reads the selection state from
 * ImagePickerActivity on each bind. In single mode a tap selects the image and finishes at once;
 * in multi mode the check box toggles selection and a tap on the image opens the preview.
 */
package com.imagepicker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.core.base.BaseRecyclerViewHolder;
import com.core.widget.imageloader.CoreImageLoader;
import com.imagepicker.ImagePickerActivity;
import com.imagepicker.R;
import com.imagepicker.model.ImageItemBean;
import com.router.Router;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Empty entry that stands for the take-photo cell
    private static final ImageItemBean addBean = new ImageItemBean();
    /**
     * The adapter owns this list. The elements of each list passed in are copied into it, so later
     * changes to the caller's list appear only after refreshData.
     */
    private List<ImageItemBean> data = new ArrayList<>();
    private int imgWidth;
    private ImagePickerActivity imagePickerActivity;

    public ImageAdapter(ImagePickerActivity imagePickerActivity, List<ImageItemBean> list) {
        this.imagePickerActivity = imagePickerActivity;
        // Cell side in pixels is the screen width minus 48, split four ways. On a 1080-pixel-wide
        // screen that is (1080 - 48) / 4 = 258.
        imgWidth = (ScreenUtils.getScreenWidth() - 48) / 4;
        if (this.imagePickerActivity.showTakePhoto) {
            data.add(addBean);
        }
        if (!ObjectUtils.isEmpty(list)) {
            data.addAll(list);
        }
    }

    /**
     * Rebuilds the list the same way the constructor does, putting the take-photo entry back first
     * so it stays at position 0, then redraws every cell. A null or empty list leaves only that
     * entry, or nothing when showTakePhoto is off.
     */
    public void refreshData(List<ImageItemBean> list) {
        data.clear();
        if (imagePickerActivity.showTakePhoto) {
            data.add(addBean);
        }
        if (!ObjectUtils.isEmpty(list)) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_image_item, parent, false);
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
        private ImageView imgTakephoto;
        private ImageButton viewCheck;

        public ImageItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initView() {
            super.initView();
            imgPrew = findViewById(R.id.img_prew);
            viewCheck = findViewById(R.id.view_checked);
            imgTakephoto = findViewById(R.id.img_takephoto);
            // The preview and take-photo images get the same square size, so the take-photo cell
            // lines up with the photos.
            imgPrew.getLayoutParams().width = imgTakephoto.getLayoutParams().width = imgWidth;
            imgPrew.getLayoutParams().height = imgTakephoto.getLayoutParams().height = imgWidth;
        }

        @Override
        public void initData() {
            super.initData();
            // The take-photo entry is recognised by having neither a name nor a path, which
            // matches the empty addBean. Any bean with both fields empty is drawn as a take-photo
            // cell.
            if (ObjectUtils.isEmpty(item.name) && ObjectUtils.isEmpty(item.path)) {
                imgPrew.setVisibility(View.GONE);
                imgTakephoto.setVisibility(View.VISIBLE);
                viewCheck.setVisibility(View.GONE);
                imgTakephoto.setOnClickListener(v -> {
                    imagePickerActivity.takePhoto();
                });
            } else {
                imgPrew.setVisibility(View.VISIBLE);
                imgTakephoto.setVisibility(View.GONE);
                CoreImageLoader.load(item.path, imgPrew);
                // Single mode shows no check box: one tap adds the image and calls chooseComplete
                // right away.
                if (imagePickerActivity.isSingle()) {
                    viewCheck.setVisibility(View.GONE);
                    imgPrew.setOnClickListener(v -> {
                        imagePickerActivity.addCheckedPic(item);
                        imagePickerActivity.chooseComplete();
                    });
                } else {
                    // The box and its icon are set on every bind because holders are reused, the
                    // take-photo cell's too.
                    viewCheck.setVisibility(View.VISIBLE);
                    check(item);
                    imgPrew.setOnClickListener(v -> {
                        // Only entries with a non-empty path go to the preview, which keeps the
                        // take-photo entry out of the list.
                        ArrayList<String> paths = new ArrayList<>();
                        for (ImageItemBean bean : data) {
                            if (ObjectUtils.isNotEmpty(bean.path)) {
                                paths.add(bean.path);
                            }
                        }
                        // The take-photo cell is not part of the preview list
                        int index = imagePickerActivity.showTakePhoto ? position - 1 : position;
                        Router.build("/imgpicker/imageprivew")
                                .withStringArrayList("paths", paths)
                                .withInt("currentIndex", index)
                                .navigation();
                    });
                    viewCheck.setOnClickListener(v -> {
                        // Tapping the box toggles selection. When isBeMoreThanMaxCount() returns
                        // true, an unchecked image is not added and its icon stays empty.
                        if (imagePickerActivity.isImageChecked(item)) {
                            imagePickerActivity.removeCheckedPic(item);
                            viewCheck.setImageResource(R.mipmap.common_ic_choicecircl);
                        } else {
                            if (!imagePickerActivity.isBeMoreThanMaxCount()) {
                                imagePickerActivity.addCheckedPic(item);
                                viewCheck.setImageResource(R.mipmap.common_ic_choicesure);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Takes the icon from the activity's current selection, not from the bean, so a selection
         * changed elsewhere shows on the next bind.
         */
        private void check(ImageItemBean bean) {
            if (imagePickerActivity.isImageChecked(bean)) {
                viewCheck.setImageResource(R.mipmap.common_ic_choicesure);
            } else {
                viewCheck.setImageResource(R.mipmap.common_ic_choicecircl);
            }
        }
    }
}
