/*
 * Builds the home screen list from HomeMenuItemBean items: a banner row plus menu entries.
 * getItemViewType returns each item's type; onCreateViewHolder inflates the banner layout with a
 * BannerHolder for TYPE.BANNER and the menu item layout with a ViewHolder for anything else, and
 * onBindViewHolder hands each holder its item. Menu taps open the image picker for TEXT_ORC or
 * PIC_PRINT, or route to the item's path. The banner holder fetches the index banner list, fills a
 * ViewPager through BannerAdapter and keeps a row of dot indicators in step with the selected
 * page.
 */
package com.torvevel.lyprint.ui.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.base.BaseRecyclerViewHolder;
import com.core.http.ResponseSubscriber;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.home.bean.BannerBean;
import com.torvevel.lyprint.ui.home.bean.HomeMenuItemBean;
import com.router.Router;

import java.util.List;

/**
 * Desc:首页／菜单／列表Adapter
 */
public class HomeAdapter extends RecyclerView.Adapter<BaseRecyclerViewHolder<HomeMenuItemBean>> {
    private List<HomeMenuItemBean> data;

    public HomeAdapter(List<HomeMenuItemBean> data) {
        this.data = data;
    }

    @Override
    public int getItemViewType(int position) {
        // The item type doubles as the view type, so banner rows and menu rows never share
        // recycled holders.
        return getItem(position).getType();
    }

    @NonNull
    @Override
    public BaseRecyclerViewHolder<HomeMenuItemBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType == HomeMenuItemBean.TYPE.BANNER ? R.layout.view_home_banner : R.layout.adapter_home_item, parent, false);
        if(viewType == HomeMenuItemBean.TYPE.BANNER){
            return new BannerHolder(v);
        }else{
            return new ViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseRecyclerViewHolder<HomeMenuItemBean> holder, int position) {
        holder.bindData(position, getItem(position));
    }

    @Override
    public int getItemCount() {
        return ObjectUtils.isEmpty(data) ? 0 : data.size();
    }

    public HomeMenuItemBean getItem(int pos) {
        // Returns null for positions outside the list, and for every position when the list is
        // null or empty.
        return pos > -1 && pos < getItemCount() ? this.data.get(pos) : null;
    }

    private static class ViewHolder extends BaseRecyclerViewHolder<HomeMenuItemBean> {
        private TextView mTextTitle;
        private TextView mTextSubTitle;
        private ImageView mImgIcon;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initView() {
            super.initView();
            mTextTitle = findViewById(R.id.text_title);
            mTextSubTitle = findViewById(R.id.text_sub_title);
            mImgIcon = findViewById(R.id.img_icon);
        }

        @Override
        public void initData() {
            super.initData();
            mTextTitle.setText(item.getName());
            mTextSubTitle.setText(item.getSubName());
            mImgIcon.setImageResource(item.getIconRes());
            itemView.setOnClickListener(view -> {
                if(item.getType() == HomeMenuItemBean.TYPE.TEXT_ORC){
                    // TEXT_ORC opens the picker in single mode with cropping and a limit of one,
                    // carrying the type as the extra string. Both picker routes start for result
                    // with request code 98 from the current top activity, which therefore receives
                    // the result.
                    Router.build("/imgpicker/imagepicker")
                            .withString("extra", String.valueOf(HomeMenuItemBean.TYPE.TEXT_ORC))
                            .withBoolean("isCrop",true)
                            .withBoolean("isSingle", true)
                            .withInt("maxCount", 1)
                            .navigation(ActivityUtils.getTopActivity(), 98);
                }else if(item.getType() == HomeMenuItemBean.TYPE.PIC_PRINT){
                    // PIC_PRINT allows multiple selection up to 6 images and sets no isCrop flag.
                    Router.build("/imgpicker/imagepicker")
                            .withString("extra", String.valueOf(HomeMenuItemBean.TYPE.PIC_PRINT))
                            .withBoolean("isSingle", false)
                            .withInt("maxCount", 6)
                            .navigation(ActivityUtils.getTopActivity(), 98);
                }else{
                    // Other types route to their own path; an item with an empty path only shows a
                    // short toast.
                    if(ObjectUtils.isNotEmpty(item.getPath())){
                        Router.build(item.getPath()).navigation();
                    }else {
                        ToastUtils.showShort("开发中...");
                    }
                }

            });
        }
    }

    private static class BannerHolder extends BaseRecyclerViewHolder<HomeMenuItemBean> {

        private ViewPager viewpager;
        private BannerAdapter bannerAdapter;
        private LinearLayout layoutIndicator;
        private LinearLayout.LayoutParams params;
        /**
         * Set after the first non-empty load so later binds of this holder skip the request; it
         * stays false after an empty or failed load, so the next bind fetches again.
         */
        private boolean hasData;

        /**
         * Converted from dp once, when the class loads; with 5dp dots and 4dp margins on each
         * side, each dot takes 13dp of width.
         */
        public static final int indicatorSize = SizeUtils.dp2px(5);
        public static final int magrin = SizeUtils.dp2px(4);

        public BannerHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initView() {
            super.initView();
            viewpager = findViewById(R.id.viewpager);
            layoutIndicator = findViewById(R.id.layout_indicator);
            // This one LayoutParams object is shared by every indicator dot added later.
            params  = new LinearLayout.LayoutParams(indicatorSize,indicatorSize);
            params.setMargins(magrin,magrin,magrin,magrin);
        }

        @Override
        public void initData() {
            super.initData();
            // Rebinding a holder that already shows banners does nothing, so scrolling back to it
            // does not refetch.
            if(hasData)return;
            AppApiService.getBannerList("index")
                    .subscribe(new ResponseSubscriber<List<BannerBean>>() {
                        @Override
                        public void onSuccess(List<BannerBean> data) {
                            int size = data.size();
                            // Old dots are cleared first, so a repeated load does not append a
                            // second row of them.
                            layoutIndicator.removeAllViews();
                            if(size>0){
                                hasData = true;
                            }
                            // Dots appear only for two or more banners; a single banner leaves the
                            // indicator row empty.
                            if(size > 1){
                                for (int i = 0; i < size; i++) {
                                    View indicator = new View(getContext());
                                    layoutIndicator.addView(indicator,params);
                                    // The first dot starts white to match page 0; the rest start
                                    // black.
                                    if(i == 0){
                                        indicator.setBackgroundResource(R.drawable.bg_cricle_white);
                                    }else{
                                        indicator.setBackgroundResource(R.drawable.bg_cricle_black);
                                    }
                                }
                            }
                            // The listener of an earlier load (with its own banner count) goes.
                            viewpager.clearOnPageChangeListeners();
                            viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // The modulo maps the pager position onto a banner index: with
                                    // 3 banners, position 7 gives 7 % 3 = 1, so the second dot
                                    // turns white and the others black.
                                    int currentIndex = position%size;
                                    // Looping over the child count means that with a single
                                    // banner, and so no dots, nothing changes.
                                    for (int i = 0; i < layoutIndicator.getChildCount(); i++) {
                                        if(i == currentIndex){
                                            layoutIndicator.getChildAt(i).setBackgroundResource(R.drawable.bg_cricle_white);
                                        }else{
                                            layoutIndicator.getChildAt(i).setBackgroundResource(R.drawable.bg_cricle_black);
                                        }

                                    }
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });
                            bannerAdapter = new BannerAdapter(getContext(),data,  viewpager);
                            viewpager.setAdapter(bannerAdapter);
                            bannerAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFail(int errCode, String msg) {

                        }
                    });
        }
    }
}
