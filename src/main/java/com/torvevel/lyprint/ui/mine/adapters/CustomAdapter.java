/*
 * Feeds a RecyclerView from a single ResponseBean, and the bean's subclass decides what is shown.
 * A DataResponseBean yields one tutorial row per list element, while a LoadingBean or
 * NoResponseBean yields a single status row carrying that bean's text. getItemViewType maps the
 * subclass to a view type, and onCreateViewHolder picks the matching holder. onBindViewHolder
 * hands every holder the whole bean plus its position, leaving each holder to cast and read what
 * it needs. updateData swaps the bean and redraws everything, which is how the list moves between
 * loading, loaded and error states.
 */
package com.torvevel.lyprint.ui.mine.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.core.base.BaseRecyclerViewHolder;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.ResponseBean;
import com.torvevel.lyprint.ui.mine.bean.TutorialBean;

public class CustomAdapter extends RecyclerView.Adapter<BaseRecyclerViewHolder> {


    /**
     * These three values connect getItemViewType to the switch in onCreateViewHolder; the type
     * depends only on the current bean, so all rows in one state share a type.
     */
    private final int TYPE_LOADING = 0;
    private final int TYPE_LOADED = 1;
    private final int TYPE_LOADERROR = 2;

    private ResponseBean localDataSet;


    public CustomAdapter(ResponseBean localDataSet) {
        this.localDataSet = localDataSet;
    }

    @Override
    public int getItemViewType(int position) {
        // position is not consulted: with a DataResponseBean every row is TYPE_LOADED, and in the
        // other states there is only one row.
        if (localDataSet instanceof ResponseBean.LoadingBean) {
            return TYPE_LOADING;
        } else if (localDataSet instanceof ResponseBean.DataResponseBean) {
            return TYPE_LOADED;
        } else if (localDataSet instanceof ResponseBean.NoResponseBean) {
            return TYPE_LOADERROR;
        } else {
            // Any other subclass falls back to the RecyclerView default of 0, the same value as
            // TYPE_LOADING, so it lands in the loading branch of onCreateViewHolder.
            return super.getItemViewType(position);
        }
    }

    @Override
    public BaseRecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        switch (viewType) {
            case TYPE_LOADED:
                View loadedView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_list, viewGroup, false);

                return new ViewHolder(loadedView);

            // The error holder inflates the same item_loading layout as the loading holder; the
            // two differ only in which bean type they cast to and read text from.
            case TYPE_LOADERROR:
                View errorLayout = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_loading, viewGroup, false);

                return new ErrorViewHolder(errorLayout);

            case TYPE_LOADING:
            default:
                View loadingView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_loading, viewGroup, false);

                return new LoadingViewHolder(loadingView);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseRecyclerViewHolder viewHolder, final int position) {
        viewHolder.bindData(position,localDataSet);
    }

    @Override
    public int getItemCount() {
        // Example: a DataResponseBean whose list holds 5 tutorials gives 5 rows, while a loading
        // or error bean gives exactly 1 row for its status message.
        if (localDataSet instanceof ResponseBean.DataResponseBean) {
            return ((ResponseBean.DataResponseBean) localDataSet).getList().size();
        } else {
            return 1;
        }
    }


    public static class ViewHolder extends BaseRecyclerViewHolder {
        private final TextView textView;
        private final ImageView imageView;
        private final View clItem;

        public ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.textView);
            imageView = view.findViewById(R.id.imageView);
            clItem = view.findViewById(R.id.item);
        }


        @Override
        public void bindData(int position, Object data) {
            super.bindData(position, data);
            // The holder receives the whole data bean rather than one element, so it indexes the
            // list by position; each element is expected to be a TutorialBean.
            TutorialBean bean = (TutorialBean) ((ResponseBean.DataResponseBean) data).getList().get(position);
            textView.setText(bean.getTitle());
            // Glide's RoundedCorners takes its radius in pixels, so covers get 30 px corners
            // whatever the screen density.
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
            Glide.with(clItem).load(bean.getCoverUrl()).apply(options).into(imageView);
            // The listener is set again on every bind, so a recycled row always opens, through the
            // /app/player route, the content URL of the bean it currently shows.
            clItem.setOnClickListener(v -> {
                ARouter.getInstance().build("/app/player")
                        .withString("url", bean.getContentUrl()).navigation();
            });
        }
    }

    public static class LoadingViewHolder extends BaseRecyclerViewHolder{
        private final TextView textView;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_tip);
        }
        @Override
        public void bindData(int position, Object data) {
            super.bindData(position, data);
            // Reached only while the adapter holds a LoadingBean, because getItemViewType gives
            // TYPE_LOADING for that class.
            ResponseBean.LoadingBean bean = (ResponseBean.LoadingBean)data;
            textView.setText(bean.getText());
        }
    }

    public static class ErrorViewHolder extends BaseRecyclerViewHolder{
        private final TextView textView;

        public ErrorViewHolder(View errorLayout) {
            super(errorLayout);
            textView = errorLayout.findViewById(R.id.tv_tip);

        }
        @Override
        public void bindData(int position, Object data) {
            super.bindData(position, data);
            // Reached only while the adapter holds a NoResponseBean, which maps to TYPE_LOADERROR.
            ResponseBean.NoResponseBean bean = (ResponseBean.NoResponseBean)data;
            textView.setText(bean.getText());
        }
    }

    public void updateData(ResponseBean localDataSet) {
        this.localDataSet = localDataSet;
        // A full refresh is used because a state change alters both the item count and the view
        // type of every row.
        notifyDataSetChanged();
    }

}
