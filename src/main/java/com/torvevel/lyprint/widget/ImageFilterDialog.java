/*
 * Shows a bottom-anchored dialog that previews one source image under several GPUImage filter
 * chains and reports which one the user picks. showFilter stores the image path, shows the window
 * and fills a horizontal RecyclerView. The radio group switches between two sets of three effects,
 * and each switch rebuilds the list. Every entry after the first pairs a grayscale pass with one
 * effect, while the first entry has no filter and stands for the unchanged image. All previews
 * render through the single gpuImage, so the last preview to finish loading leaves its bitmap
 * there, and getFilterBitmap reuses that bitmap with the checked filter.
 */
package com.torvevel.lyprint.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ObjectUtils;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.core.base.BaseRecyclerViewHolder;
import com.core.util.CoreUtil;
import com.core.widget.imageloader.CoreImageLoader;
import com.imagepicker.model.ImageFilterBean;
import com.torvevel.lyprint.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHalftoneFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;

public class ImageFilterDialog extends Dialog {

    /**
     * Values for currentType: PIC picks the emboss, crosshatch and halftone set, and TXT picks the
     * sketch, edge and toon set.
     */
    private static final int TXT=0;
    private static final int PIC=1;
    private RadioGroup radiogroupFilterType;
    private View viewCheckedBarPic;
    private View viewCheckedBarTxt;
    private View btnClose;
    private RecyclerView listFilter;
    private CustomImageFilterAdapter adapter;
    /**
     * Starts at PIC, so the first list shown holds the PIC effects until the radio group changes
     * it.
     */
    private int currentType=PIC;
    private ImageFilterCheckedListener imageFilterCheckedListener;
    /**
     * One renderer shared by every preview and by getFilterBitmap; each use overwrites its filter,
     * and each filtered preview also overwrites its image.
     */
    private GPUImage gpuImage;
    /**
     * Read by every holder when it loads its preview, so it must be set before the list binds.
     */
    private String srcPath;
    private String mOriginPath = "";
    /**
     * The one list the adapter holds; getFilters refills it in place rather than creating a new
     * one.
     */
    private List<ImageFilterBean> filters=new ArrayList<>();

    /**
     * Receives the chosen preview's drawable, or null when the unfiltered first entry is chosen.
     */
    public interface ImageFilterCheckedListener{
        void onFilterChecked(Drawable imageDrawable);
    }

    /**
     * Both constructors run init(). That call inflates the layout, wires the views and creates
     * gpuImage.
     */
    public ImageFilterDialog(@NonNull Context context) {
        super(context, R.style.FontsDialogStyle);
        init();
    }

    public ImageFilterDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    private void init(){
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.view_image_filter);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        // Anchors the window at the bottom, removes the decor padding and stretches it to full
        // width, so the sheet spans the screen from edge to edge.
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setWindowAnimations(R.style.Animation_Bottom);
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);

        radiogroupFilterType = findViewById(R.id.radiogroup_filter_type);
        viewCheckedBarPic = findViewById(R.id.view_checked_bar_pic);
        viewCheckedBarTxt = findViewById(R.id.view_checked_bar_txt);
        btnClose = findViewById(R.id.btn_close);
        listFilter = findViewById(R.id.list_filter);
        gpuImage = new GPUImage(getContext());

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        radiogroupFilterType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Any id other than btn_pic counts as TXT. The list is then rebuilt for the new
                // type, reusing the existing adapter.
                if (checkedId==R.id.btn_pic){
                    currentType=PIC;
                    viewCheckedBarPic.setVisibility(View.VISIBLE);
                    viewCheckedBarTxt.setVisibility(View.GONE);
                }else{
                    currentType=TXT;
                    viewCheckedBarPic.setVisibility(View.GONE);
                    viewCheckedBarTxt.setVisibility(View.VISIBLE);
                }
                initFilterList();
            }
        });

    }

    /**
     * The listener is handed to the adapter when it is built and again on every later call.
     */
    public void showFilter(String path, ImageFilterDialog.ImageFilterCheckedListener listener){
        // The path is stored before the list is built because every holder loads its preview from
        // srcPath.
        this.srcPath=path;
        this.mOriginPath=path;
        this.imageFilterCheckedListener=listener;
        // The window is shown first; initFilterList then creates the adapter on the first call and
        // only refreshes it on later calls.
        super.show();
        initFilterList();
    }

    /**
     * Renders the bitmap last set on the shared gpuImage (the source image, which every filtered
     * preview sets) with the checked filter; the original entry gets the plain GPUImageFilter.
     */
    public Bitmap getFilterBitmap(){
        // The adapter exists only after initFilterList has run, so showFilter (or a radio change)
        // must come before this call. A null filter marks the first, unfiltered entry.
        GPUImageFilter filter = adapter.getCheckedFilter().getFilter();
        gpuImage.setFilter(filter == null ? new GPUImageFilter() : filter);
        return gpuImage.getBitmapWithFilterApplied();
    }

    private void initFilterList(){
        // The adapter is built once. Later calls refill the shared filters list in place, and
        // because the adapter holds that same list, notifyDataSetChanged is enough to redraw with
        // the new entries.
        if (ObjectUtils.isEmpty(adapter)){
            adapter = new CustomImageFilterAdapter(getFilters(), imageFilterCheckedListener);
            LinearLayoutManager manager= new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
            listFilter.setLayoutManager(manager);
            listFilter.setAdapter(adapter);
        }else{
            getFilters();
            adapter.filterCheckedListener = imageFilterCheckedListener;
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Each call discards the old entries and creates fresh filter objects. The first entry always
     * has a null filter, and the next three depend on currentType, so either mode gives four
     * entries.
     */
    private List<ImageFilterBean> getFilters() {
        filters.clear();
        filters.add(new ImageFilterBean("原图", R.mipmap.print_pic_filter_huise, null));
        if (currentType==PIC){
            filters.add(new ImageFilterBean("浮雕", R.mipmap.print_pic_filter_fudiao, filterFix(new GPUImageGrayscaleFilter(), new GPUImageEmbossFilter())));
            filters.add(new ImageFilterBean("线性", R.mipmap.print_pic_filter_xianxing, filterFix(new GPUImageGrayscaleFilter(), new GPUImageCrosshatchFilter(0.01f, 0.003f))));
            filters.add(new ImageFilterBean("点画", R.mipmap.print_pic_filter_dianmian, filterFix(new GPUImageGrayscaleFilter(), new GPUImageHalftoneFilter())));
        } else{
            filters.add(new ImageFilterBean("素描", R.mipmap.print_pic_filter_sumiao, filterFix(new GPUImageGrayscaleFilter(), new GPUImageSketchFilter())));
            filters.add(new ImageFilterBean("碳化", R.mipmap.print_pic_filter_tanghuo, filterFix(new GPUImageGrayscaleFilter(), new GPUImageSobelEdgeDetection())));
            filters.add(new ImageFilterBean("油画", R.mipmap.print_pic_filter_youhua, filterFix(new GPUImageGrayscaleFilter(), new GPUImageToonFilter())));
        }
        return filters;
    }

    /**
     * Chains the given filters into one group in argument order. In every call here the grayscale
     * pass therefore runs first, and the effect works on its gray output.
     */
    private GPUImageFilter filterFix(GPUImageFilter... filters) {
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        for (GPUImageFilter filter : filters) {
            filterGroup.addFilter(filter);
        }
        return filterGroup;
    }

    /**
     * Binds the filter entries to preview cells and tracks which entry is checked; as an inner
     * class it reaches the dialog's srcPath and gpuImage directly.
     */
    public class CustomImageFilterAdapter extends RecyclerView.Adapter<CustomImageFilterAdapter.ImageFilterHolder> {
        private List<ImageFilterBean> data;
        private ImageFilterBean checkedFilter;
        private ImageFilterCheckedListener filterCheckedListener;

        public CustomImageFilterAdapter(List<ImageFilterBean> data, ImageFilterCheckedListener filterCheckedListener) {
            this.data = data;
            // Requires a non-empty list; getFilters always supplies the unfiltered entry first, so
            // that entry starts checked.
            this.checkedFilter=data.get(0);
            this.filterCheckedListener = filterCheckedListener;
        }

        @NonNull
        @Override
        public ImageFilterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_filter_item, parent, false);

            return new ImageFilterHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageFilterHolder holder, int position) {
            holder.bindData(position, CoreUtil.getListItem(position, data));
        }

        @Override
        public int getItemCount() {
            // Returns 0 when data is null or empty.
            return ObjectUtils.isEmpty(data)?0:data.size();
        }

        public ImageFilterBean getCheckedFilter() {
            return checkedFilter;
        }

        public class ImageFilterHolder extends BaseRecyclerViewHolder<ImageFilterBean>{
            private TextView textName;
            private ImageView imgPrew;
            private FrameLayout layoutImg;
            private ProgressBar progressbar;

            public ImageFilterHolder(View view) {
                super(view);
            }

            @Override
            public void initView() {
                super.initView();
                textName=findViewById(R.id.text_name);
                imgPrew=findViewById(R.id.img_prew);
                layoutImg=findViewById(R.id.layout_img);
                progressbar=findViewById(R.id.progressbar);
            }

            @Override
            public void setListener() {
                super.setListener();
            }

            @Override
            public void initData() {
                super.initData();
                // Only the checked entry gets the highlight background. Resource 0 removes it from
                // every other cell, which matters because cells are recycled.
                if (item.equals(checkedFilter)){
                    layoutImg.setBackgroundResource(R.drawable.bg_image_filter_checked);
                }else{
                    layoutImg.setBackgroundResource(0);
                }
                textName.setText(item.getName());
                // A tap makes this entry checked and hands the listener the drawable the cell
                // shows at that moment, or null for the unfiltered entry. It then rebinds every
                // cell to move the highlight.
                imgPrew.setOnClickListener(v -> {
                    checkedFilter=item;
                    if (filterCheckedListener!=null){
                        filterCheckedListener.onFilterChecked(ObjectUtils.isEmpty(item.getFilter())?null:imgPrew.getDrawable());
                    }
                    notifyDataSetChanged();
                });
                // The unfiltered entry shows the file directly through Glide, skipping the memory
                // cache.
                if (item.getFilter()==null){
                    CoreImageLoader.glide().asBitmap().skipMemoryCache(true).load(new File(srcPath)).into(imgPrew);
                }else{
                    // Filtered entries load the file as a bitmap into a custom target, which shows
                    // the progress bar until the bitmap arrives or the load fails.
                    CoreImageLoader.glide().asBitmap().load(new File(srcPath)).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            super.onLoadStarted(placeholder);
                            progressbar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            progressbar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap source, @Nullable Transition<? super Bitmap> transition) {
                            try {
                                progressbar.setVisibility(View.GONE);
                                // Filter and image are set on the shared gpuImage before
                                // rendering. The image set here stays there after this call and is
                                // the bitmap that getFilterBitmap later filters.
                                gpuImage.setFilter(item.getFilter());
                                gpuImage.setImage(source);
                                imgPrew.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }
}
