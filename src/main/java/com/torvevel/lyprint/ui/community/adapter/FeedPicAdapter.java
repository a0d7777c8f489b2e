/*
 * Shows one feed's thumbnails as square cells in a grid and opens the image preview when a cell is
 * tapped. Cell size comes from the static size(), which depends only on how many pictures this
 * adapter holds. The adapter keeps its own copy of the picture list, replaced through refreshData.
 * setFeedBean must be called before any cell is clicked, because the click reads the feed's id and
 * its full picDto list.
 */
package com.torvevel.lyprint.ui.community.adapter;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.core.base.BaseRecyclerViewHolder;
import com.core.widget.imageloader.CoreImageLoader;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.community.bean.FeedBean;
import com.torvevel.lyprint.ui.community.bean.FeedPicBean;
import com.router.Router;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropTransformation;

public class FeedPicAdapter extends RecyclerView.Adapter<FeedPicAdapter.ViewHolder> {

    /**
     * Cells whose pic equals this value are cleared and made transparent, and tapping one opens
     * the preview at index 0.
     */
    public static final String EMPTY = "EMPTY";

    /**
     * Pixel sizes computed on the first call and kept for the life of the process. Key 0 is
     * (screen width - 40dp)/3, key 1 is two such cells plus 8dp, and key 2 is (screen width -
     * 40dp)/2. For a 1080px screen at 3x density: (1080-120)/3 = 320, so key 1 = 640+24 = 664.
     */
    private static SparseIntArray sizeMap = new SparseIntArray();


    private List<FeedPicBean> data = new ArrayList<>();

    private FeedBean feedBean;

    public void setFeedBean(FeedBean feedBean) {
        this.feedBean = feedBean;
    }

    /**
     * 图片宽高
     */
    public static int size(int picCount) {
        if (ObjectUtils.isEmpty(sizeMap)) {
            int itemWidth = (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(40)) / 3;
            sizeMap.put(1, itemWidth * 2 + SizeUtils.dp2px(8));
            sizeMap.put(0, itemWidth);
            sizeMap.put(2, (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(40)) / 2);
        }

        return picCount == 1 ? sizeMap.get(1) : sizeMap.get(0);
    }

    /**
     * Copies the given items instead of keeping the caller's list.
     */
    public FeedPicAdapter(List<FeedPicBean> data) {
        this.data.addAll(data);
    }


    public void refreshData(List<FeedPicBean> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_item_pic, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindData(position, getItem(position));
    }

    @Override
    public int getItemCount() {
        return ObjectUtils.isEmpty(data) ? 0 : data.size();
    }

    public FeedPicBean getItem(int position) {
        if (position > -1 && position < getItemCount()) {
            return data.get(position);
        }
        return null;
    }

    class ViewHolder extends BaseRecyclerViewHolder<FeedPicBean> {
        //图片
        private ImageView imgPic;

        public ViewHolder(View view) {
            super(view);
        }

        @Override
        public void initView() {
            super.initView();
            imgPic = findViewById(R.id.img_pic);
        }

        @Override
        public void setListener() {
            super.setListener();
        }

        @Override
        public void bindData(int currentPos, FeedPicBean bean) {
            super.bindData(currentPos, bean);
            // Height is set equal to width so each cell is square, and the center crop uses the
            // same size.
            imgPic.getLayoutParams().width = FeedPicAdapter.size(FeedPicAdapter.this.getItemCount());
            imgPic.getLayoutParams().height = imgPic.getLayoutParams().width;

            if (EMPTY.equals(bean.getPic())) {
                CoreImageLoader.glide().clear(imgPic);
                imgPic.setImageResource(0);
                imgPic.setBackgroundResource(R.color.transparent);
            } else {
                CoreImageLoader.glide().load(bean.getPic())
                        .transform(new CropTransformation(imgPic.getLayoutParams().width, imgPic.getLayoutParams().width, CropTransformation.CropType.CENTER))
                        .into(imgPic);
            }

            itemView.setOnClickListener(v -> {
                // currentPos indexes the thumbnail list while the paths come from picDto, so the
                // preview opens at the same index in the full list.
                int currentIndex = bean.getPic().equals(EMPTY) ? 0 : currentPos;
                Router.build("/imgpicker/imageprivew")
                        .withInt("currentIndex", currentIndex)
                        .withStringArrayList("paths", getPics())
                        .withString("feedid", feedBean.getFeedId())
                        .navigation();
            });
        }

        /**
         * Built from feedBean's picDto at click time, so it reflects the bean most recently set on
         * the adapter.
         */
        private ArrayList<String> getPics() {
            List<FeedPicBean> picDto = feedBean.getPicDto();
            ArrayList<String> paths = new ArrayList<>();
            for (FeedPicBean bean : picDto) {
                paths.add(bean.getPic());
            }
            return paths;
        }
    }
}
