/*
 * Previews an image under a chosen GPUImage filter and returns either the untouched file or a
 * saved, filtered copy. The launch path is fetched through Glide as a local file. Once it arrives,
 * the preview scale is computed, the filter strip is built the first time only, and the checked
 * filter is rendered. Picking a filter calls checked, which re-renders the preview and leaves its
 * filter and bitmap inside the shared gpuImage. complete later reads the result from gpuImage.
 * Cropping opens the crop screen on the current file; a successful crop reloads through the same
 * loader, so the selected filter is applied to the cropped image.
 */
package com.imagepicker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.core.CoreConstants;
import com.core.base.CoreActivity;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.core.widget.imageloader.CoreImageLoader;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.imagepicker.adapter.ImageFilterAdapter;
import com.imagepicker.model.ImageFilterBean;
import com.jaeger.library.StatusBarUtil;
import com.router.Router;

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

@Route(path = "/imgpicker/imagefilter")
public class ImageFilterActivity extends CoreActivity
        implements View.OnClickListener, ImageFilterAdapter.ImageFilterCheckedListener {

    private SubsamplingScaleImageView imgPrew;
    private TextView titleLeft;
    private TextView titleRight;
    private ImageButton btnImgCut;
    private FrameLayout layoutBottom;
    private RecyclerView listFilter;

    /**
     * Initial zoom for the preview, recomputed for each loaded image.
     */
    private float scale = 1;
    /**
     * Shared between checked and complete. complete saves whatever filtered bitmap checked last
     * produced, so it depends on checked having run for the current selection.
     */
    private GPUImage gpuImage;
    /**
     * Local copy of the image being shown. It is null until the first load succeeds and is
     * replaced after a crop.
     */
    private File srcImage;
    private File cropFile;

    private ImageFilterAdapter adapter;

    /**
     * Path from the launch intent. Crops do not change it, and it is returned as "originPath".
     */
    private String mOriginPath = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_filter;
    }

    @Override
    public void initView() {
        StatusBarUtil.setTranslucent(this);
        StatusBarUtil.setDarkMode(this);

        imgPrew = findViewById(R.id.img_prew);

        titleLeft = findViewById(R.id.title_left);
        titleRight = findViewById(R.id.title_right);
        btnImgCut = findViewById(R.id.btn_img_cut);
        layoutBottom = findViewById(R.id.layout_bottom);
        listFilter = findViewById(R.id.list_filter);

        gpuImage = new GPUImage(this);
    }

    @Override
    protected void setListener() {
        super.setListener();
        RxViewHelper.setRxViewClicks(this,
                titleLeft, titleRight, btnImgCut);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (ObjectUtils.isNotEmpty(bundle)) {
            mOriginPath = bundle.getString("path");

            loadSrcImage(mOriginPath);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left) {
            finish();
        } else if (id == R.id.title_right) {
            complete();
        } else if (id == R.id.btn_img_cut) {
            imageCrop();
        }
    }

    private void loadSrcImage(String path) {
        // Paths starting with "http" go to Glide as strings; anything else, such as
        // "/sdcard/a.jpg", is wrapped in a File.
        Object src = path;
        if (!path.startsWith("http")) {
            src = new File(path);
        }

        showProgress("加载中...");

        // asFile yields a local file even for a URL, so later steps can use its absolute path.
        CoreImageLoader.glide().asFile().load(src).into(new SimpleTarget<File>() {
            @Override
            public void onResourceReady(@NonNull File file, @Nullable Transition<? super File> transition) {
                dismissProgress();

                srcImage = file;

                String absolutePath = srcImage.getAbsolutePath();
                // The height passed excludes 185dp of screen that the preview does not use.
                scale = CoreUtil.getInitImageScale(absolutePath,
                        ScreenUtils.getScreenWidth(),
                        ScreenUtils.getScreenHeight() - SizeUtils.dp2px(185));

                initFilterList();

                // Re-applies the checked filter to the newly loaded image. After a crop,
                // initFilterList has already rendered once, so checked runs twice.
                checked(adapter.getCheckedFilter());
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                dismissProgress();
                ToastUtils.showShort("图片加载失败");
            }
        });
    }

    private void initFilterList() {
        // The adapter is created on the first load only; later loads keep the user's current
        // selection.
        if (adapter != null) {
            checked(adapter.getCheckedFilter());

            return;
        }

        adapter = new ImageFilterAdapter(getFilters(), this);

        LinearLayoutManager mLayoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        listFilter.setLayoutManager(mLayoutManager);
        listFilter.setAdapter(adapter);
    }

    /**
     * Seven entries. The first has a null filter, which means the original image. Every other
     * entry pairs grayscale with one effect.
     */
    private List<ImageFilterBean> getFilters() {
        List<ImageFilterBean> filters = new ArrayList<>(7);
        filters.add(new ImageFilterBean("原图",
                R.mipmap.print_pic_filter_huise,
                null));
        filters.add(new ImageFilterBean("浮雕",
                R.mipmap.print_pic_filter_fudiao,
                filterFix(new GPUImageGrayscaleFilter(), new GPUImageEmbossFilter())));
        filters.add(new ImageFilterBean("线性",
                R.mipmap.print_pic_filter_xianxing,
                filterFix(new GPUImageGrayscaleFilter(), new GPUImageCrosshatchFilter(0.01f, 0.003f))));
        filters.add(new ImageFilterBean("点画",
                R.mipmap.print_pic_filter_dianmian,
                filterFix(new GPUImageGrayscaleFilter(), new GPUImageHalftoneFilter())));
        filters.add(new ImageFilterBean("素描",
                R.mipmap.print_pic_filter_sumiao,
                filterFix(new GPUImageGrayscaleFilter(), new GPUImageSketchFilter())));
        filters.add(new ImageFilterBean("炭化",
                R.mipmap.print_pic_filter_tanghuo,
                filterFix(new GPUImageGrayscaleFilter(), new GPUImageSobelEdgeDetection())));
        filters.add(new ImageFilterBean("油画",
                R.mipmap.print_pic_filter_youhua,
                filterFix(new GPUImageGrayscaleFilter(), new GPUImageToonFilter())));
        return filters;
    }

    /**
     * Filters are added to the group in argument order, so here grayscale runs before the effect.
     */
    private GPUImageFilter filterFix(GPUImageFilter... filter) {
        GPUImageFilterGroup filters = new GPUImageFilterGroup();
        for (GPUImageFilter gpuImageFilter : filter) {
            filters.addFilter(gpuImageFilter);
        }
        return filters;
    }

    private void complete() {
        // Nothing to return until the picture has loaded.
        if (adapter == null) return;
        String path;
        // With the original selected, the existing file path is returned without re-encoding.
        // Otherwise the bitmap comes from gpuImage, which still holds the image and filter set in
        // checked.
        GPUImageFilter filter = adapter.getCheckedFilter().getFilter();
        if (filter == null) {
            path = this.srcImage.getAbsolutePath();
        } else {
            Bitmap bitmap = gpuImage.getBitmapWithFilterApplied();
            path = CoreUtil.saveBitmap(bitmap);
        }

        // If saving produced no path, the activity still finishes but sets no result.
        if (ObjectUtils.isNotEmpty(path)) {
            Intent intent = new Intent();
            intent.putExtra("pic", path);
            intent.putExtra("originPath", mOriginPath);
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    @Override
    public void checked(final ImageFilterBean filterBean) {
        // A null filter lets the subsampling view read the file directly by path. Otherwise Glide
        // decodes a bitmap, GPUImage filters it, and the filtered bitmap is shown.
        final GPUImageFilter filter = filterBean.getFilter();
        if (filter == null) {
            ImageSource imageSource = ImageSource.uri(srcImage.getAbsolutePath());
            // Opens at the computed scale, centred at (0, 0), with orientation 0.
            imgPrew.setImage(imageSource, new ImageViewState(scale, new PointF(0, 0), 0));
        } else {
            CoreImageLoader.glide().asBitmap().load(srcImage).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap bitmap,
                                            @Nullable Transition<? super Bitmap> transition) {
                    try {
                        // The filter is set before the image. Both remain in gpuImage for complete
                        // to reuse.
                        gpuImage.setFilter(filter);
                        gpuImage.setImage(bitmap);

                        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

                        ImageSource imageSource = ImageSource.bitmap(filteredBitmap);
                        imgPrew.setImage(imageSource
                                , new ImageViewState(scale, new PointF(0, 0), 0));

                    } catch (Exception e) {
                        // On failure the previous preview stays in place.
                        ToastUtils.showShort("添加滤镜时发生错误");
                        LogUtils.e(e);
                    }
                }
            });
        }

        // Redraws the strip so the checked state shows the selection.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled crop leaves the current image and filter as they are.
        if (RESULT_OK != resultCode) return;

        if (requestCode == CoreConstants.ACTIVITY_REQUEST_CODE.IMAGE_CROP) {
            imageCropResultHandle(data);
        }
    }

    @Override
    protected boolean swipeBackEnable() {
        return false;
    }

    private void imageCrop() {
        // Cropping does nothing until an image has loaded.
        if (srcImage == null) return;
        Router.build("/imgpicker/imagecrop")
                .withString("srcPath", srcImage.getAbsolutePath())
                .navigation(this, CoreConstants.ACTIVITY_REQUEST_CODE.IMAGE_CROP);
    }

    private void imageCropResultHandle(Intent data) {
        String path = data.getStringExtra("path");
        // The crop result is reloaded only if the returned file exists; cropFile is cleared right
        // after.
        cropFile = new File(path);
        if (FileUtils.isFileExists(cropFile)) {
            loadSrcImage(cropFile.getAbsolutePath());
        }
        cropFile = null;
    }

    /**
     * Returns the named subdirectory of the public Pictures directory, creating it if needed.
     */
    public static File getStorageDir(String dir) {
        File currentDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dir);
        FileUtils.createOrExistsDir(currentDir);
        return currentDir;
    }
}
