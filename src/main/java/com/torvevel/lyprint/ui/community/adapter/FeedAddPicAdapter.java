/*
 * Backs a grid of picked image paths in which a sentinel entry stands for an add button. addPaths,
 * resetPaths and remove strip or restore the sentinel so it trails the list while there are fewer
 * than nine real paths, and getPaths and getRealCount report the list without it. onMove reorders
 * entries during a drag. Each cell is a square sized from the screen width, shows a rounded
 * preview or the add icon, and forwards taps with the current adapter position.
 */
package com.torvevel.lyprint.ui.community.adapter;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedAddPicAdapter extends RecyclerView.Adapter<FeedAddPicAdapter.ViewHolder> {
    private List<String> paths = new ArrayList<>();
    /**
     * Side length in pixels of each square cell, e.g. a 1080px screen at density 3 gives (1080 -
     * 48) / 3 = 344.
     */
    private int itemWidth;
    private int imageRadius;
    /**
     * Marker entry for the add cell, which getPaths, getRealCount, isAddItem and bindData
     * recognise by equality with this string.
     */
    private static final String addPath = "add";
    private OnItemClickListener<String> clickListener;

    public FeedAddPicAdapter(OnItemClickListener<String> clickListener) {
        paths.add(addPath);
        this.clickListener = clickListener;
        imageRadius = SizeUtils.dp2px(4);
        // 三列，扣除16dp间距后平分屏幕宽度
        itemWidth = (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(16)) / 3;
    }

    @NonNull
    @Override
    public FeedAddPicAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_add_pic, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedAddPicAdapter.ViewHolder holder, int position) {
        holder.bindData(position, getItem(position));
    }

    @Override
    public int getItemCount() {
        return ObjectUtils.isEmpty(paths) ? 0 : paths.size();
    }

    public void resetPaths(List<String> paths) {
        this.paths.clear();
        addPaths(paths);
    }

    public void addPaths(List<String> paths) {
        // Dropping the sentinel first keeps new paths ahead of it, e.g. [a, b, add] plus [c]
        // becomes [a, b, c], then [a, b, c, add].
        if (!ObjectUtils.isEmpty(this.paths)) {
            this.paths.remove(addPath);
        }
        if (!ObjectUtils.isEmpty(paths)) {
            this.paths.addAll(paths);
        }
        // The count here excludes the sentinel, so eight real paths plus the add cell make nine
        // cells, while nine real paths leave no add cell.
        if (getItemCount() < 9) {
            this.paths.add(addPath);
        }
        notifyDataSetChanged();
    }

    public void remove(int pos) {
        // Only positions of real paths are accepted, so the add cell itself cannot be removed;
        // dropping below nine paths brings it back.
        if (pos > -1 && pos < getRealCount()) {
            if (!ObjectUtils.isEmpty(paths)) {
                paths.remove(pos);
            }
            if (getItemCount() < 9 && !paths.contains(addPath)) {
                paths.add(addPath);
            }
            notifyDataSetChanged();
        }
    }

    public List<String> getPaths() {
        // Works on a copy, so callers can change the result without touching the adapter's list.
        List<String> realPaths = new ArrayList<>(paths);
        realPaths.remove(addPath);
        return realPaths;
    }

    public int getRealCount() {
        if (!paths.contains(addPath)) {
            return paths.size();
        }
        return paths.size() - 1;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public String getItem(int pos) {
        if (pos > -1 && pos < paths.size()) {
            return paths.get(pos);
        }
        return null;
    }

    public static boolean isAddItem(String path) {
        return addPath.equals(path);
    }

    public interface OnItemClickListener<T> {
        void onClick(int pos, T item);
    }

    public void onMove(int source, int target) {
        // Adjacent swaps shift the entries in between by one, matching notifyItemMoved, e.g.
        // source 0 and target 2 turn [a, b, c] into [b, c, a].
        if (source < target) {
            for (int i = source; i < target; i++) {
                Collections.swap(paths, i, i + 1);
            }
        } else {
            for (int i = source; i > target; i--) {
                Collections.swap(paths, i, i - 1);
            }
        }
        notifyItemMoved(source, target);
    }


    class ViewHolder extends BaseRecyclerViewHolder<String> {
        private ImageView imgPrew;
        private ImageView imgAdd;

        /**
         * Sizes the cell to itemWidth in both directions, relying on inflate having given it the
         * parent's layout params.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            itemView.getLayoutParams().width = itemWidth;
            itemView.getLayoutParams().height = itemWidth;
        }

        @Override
        public void initView() {
            super.initView();

            imgPrew = findViewById(R.id.img_prew);
            imgAdd = findViewById(R.id.img_add);
        }

        @Override
        public void bindData(int position, String path) {
            super.bindData(position, path);

            // The add cell shows only the add icon, and any other entry is loaded as a preview
            // with imageRadius corners.
            if (addPath.equals(path)) {
                imgPrew.setVisibility(View.GONE);
                imgAdd.setVisibility(View.VISIBLE);
            } else {
                // 先清空复用的旧图片，再加载新图片
                imgPrew.setImageResource(0);
                imgPrew.setVisibility(View.VISIBLE);
                imgAdd.setVisibility(View.GONE);
                CoreImageLoader.loadRoundedCorners(path, imageRadius, imgPrew);
            }

            // Clicks also fire for the placeholder; callers can tell it apart with isAddItem. The
            // position is read at the tap, since a drag (onMove) moves the cell without rebinding it.
            itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onClick(getAdapterPosition(), path);
                }
            });
        }
    }
}
