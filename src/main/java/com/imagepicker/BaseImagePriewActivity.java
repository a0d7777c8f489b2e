/*
 * An abstract full-screen image viewer that pages through images with a ViewPager and lets the
 * user save an image to a public album. Subclasses supply each page's path or URL through
 * getItemPath and can react to showFullScreen. The adapter reuses a pool of four zoomable views,
 * so one view can serve many pages. Each page loads its image through Glide as a file, sizes it to
 * the screen and shows it, and any tap, zoom, pan or drag calls back into showFullScreen(false).
 * init builds the pager, so it relies on initView having already found the views.
 */
package com.imagepicker;

import android.Manifest;
import android.content.Intent;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.core.base.CoreActivity;
import com.core.util.CoreUtil;
import com.core.widget.imageloader.CoreImageLoader;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.jaeger.library.StatusBarUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BaseImagePriewActivity extends CoreActivity {
    protected PicPager picAdapter;
    protected ViewGroup layoutTop;
    protected ViewGroup layoutBottom;
    protected ViewPager viewpager;
    private Handler handler = new Handler();

    @Override
    protected void initView() {
        super.initView();
        StatusBarUtil.setTranslucent(this);
        StatusBarUtil.setDarkMode(this);//设置黑色字体
        layoutTop = findViewById(R.id.layout_top);
        layoutBottom = findViewById(R.id.layout_bottom);
        viewpager = findViewById(R.id.viewpager);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // initViewPager needs the viewpager field that initView set, and the screen then starts
        // with its bars shown, as the subclass's showFullScreen(false) defines.
        initViewPager();
        showFullScreen(false);
    }

    /**
     * Four pooled views are shared by every page through position modulo four. With ViewPager's
     * default offscreen limit, at most three neighbouring pages are live at once, and any three
     * consecutive positions map to distinct pool slots.
     */
    protected void initViewPager() {
        List<SubsamplingScaleImageView> views = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            views.add(new SubsamplingScaleImageView(this));
        }
        picAdapter = new PicPager(views);
        viewpager.setAdapter(picAdapter);
    }

    /**
     * A fresh pool and adapter are built before the data is set, so views recycled by the old
     * adapter are not reused.
     */
    protected void resetViewPager(List<?> data) {
        initViewPager();
        picAdapter.setData(data);
    }

    protected class PicPager extends PagerAdapter {
        private List<SubsamplingScaleImageView> views;
        private List<?> data;

        public PicPager(List<?> data, List<SubsamplingScaleImageView> views) {
            this.views = views;
            this.data = data;
        }

        public PicPager(List<SubsamplingScaleImageView> views) {
            this.views = views;
        }

        public void setData(List<?> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        /**
         * When all items fit in the pool, the view at that index is detached from its parent and
         * dropped from the pool. The data entry is always removed, so data must be a mutable list
         * and position must be valid. For example, removing item 1 of 3 shrinks the pool to 3
         * views, and getItemPosition then forces every page to be rebuilt.
         */
        public void removeItem(int position) {
            if (getCount() <= views.size()) {
                View contentView = views.get(position);
                if (contentView.getParent() != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                    views.remove(position);
                }
            }
            data.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null or empty list yields zero pages.
            return ObjectUtils.isEmpty(data) ? 0 : data.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        /**
         * Every page is laid out again after a change, so a removal shifts the later pages down.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The pool slot is position modulo pool size. With 4 views, position 6 uses slot 2,
            // and destroyItem maps the same way.
            int index = position % views.size();
            SubsamplingScaleImageView view = views.get(index);
            view.setLayoutParams(params);
            String path = getItemPath(position);
            // Paths starting with "http" go to Glide as URL strings. Every other path is wrapped
            // as a local File.
            Object iamge = !isHttpImage(path) ? new File(path) : path;//判断是本地图片还是网络图片
            view.setOnClickListener((v) -> {
                // While the bottom bar is hidden, a tap restores it. Otherwise the tap closes the
                // viewer.
                if (layoutBottom.getVisibility() == View.GONE) {
                    showFullScreen(false);
                } else {
                    finish();
                }
            });
            view.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
                @Override
                public void onScaleChanged(float newScale, int origin) {
                    showFullScreen(false);
                }

                @Override
                public void onCenterChanged(PointF newCenter, int origin) {
                    showFullScreen(false);
                }
            });
            view.setOnDragListener((v, event) -> {
                showFullScreen(false);
                return false;
            });
            //初始化缩放比例
            view.setQuickScaleEnabled(true);
            // Glide's asFile yields a local file even for a URL, which ImageSource.uri needs in
            // order to read the image in tiles.
            CoreImageLoader.glide().asFile().load(iamge).into(new SimpleTarget<File>() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onStop() {
                    super.onStop();
                }

                @Override
                public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                    String path = resource.getAbsolutePath();
                    LogUtils.e(path);
                    // The initial scale comes from the image and screen sizes. Max zoom is two
                    // above it, so an initial scale of 0.5 allows zooming up to 2.5. The view
                    // starts at that scale, with centre point (0,0) and orientation 0.
                    float initScale = CoreUtil.getInitImageScale(path, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
                    view.setMaxScale(2f + initScale);
                    view.setImage(ImageSource.uri(path), new ImageViewState(initScale, new PointF(0, 0), 0));
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The pooled view for this position is recycled to free its bitmap before it is
            // detached.
            int index = position % views.size();
            SubsamplingScaleImageView view = views.get(index);
            if (view != null) {
                view.recycle();//解决OME
            }
            container.removeView(view);
        }

        private boolean isHttpImage(String uri) {
            // A null or empty URI counts as not http, so it is treated as a local file.
            return ObjectUtils.isNotEmpty(uri) && uri.startsWith("http");
        }
    }

    /**
     * 全屏显示，默认空实现，由子类覆盖
     */
    protected void showFullScreen(boolean full) {
    }

    /**
     * 保存图片
     */
    protected void saveImage(String path) {
        // This keeps a reference to the activity for the anonymous Glide target below, where this
        // would refer to the target itself.
        BaseImagePriewActivity activity = this;
        // RxPermissions emits true only when both storage permissions are granted. The
        // subscription is handed to addDisposable.
        addDisposable(new RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe((granted) -> {
            if (granted) {
                // An empty path does nothing, with no message.
                if (ObjectUtils.isEmpty(path)) {
                    return;
                }
                // A local file is copied into the album under a random UUID name with a .png
                // extension, whatever its real format. If the copy fails, the user sees a failure
                // toast and no scan request is sent.
                if (!path.startsWith("http")) {
                    File file = new File(getAlbumStorageDir(), UUID.randomUUID().toString() + ".png");
                    if (!FileUtils.copy(new File(path), file)) {
                        ToastUtils.showShort("保存失败");
                        return;
                    }
                    ToastUtils.showShort("保存成功");
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, CoreUtil.getUriForFile(file)));
                } else {
                    // A remote image is first fetched to a file by Glide and then copied the same
                    // way. Here the whole album directory is also passed to the media scanner.
                    CoreImageLoader.glide().asFile().load(path).into(new SimpleTarget<File>() {
                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                            File file = new File(getAlbumStorageDir(), UUID.randomUUID().toString() + ".png");
                            if (!FileUtils.copy(resource, file)) {
                                ToastUtils.showShort("保存失败");
                                return;
                            }
                            MediaScannerConnection.scanFile(activity, new String[]{getAlbumStorageDir().getAbsolutePath()}, null, null);
                            ToastUtils.showShort("保存成功");
                            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, CoreUtil.getUriForFile(file)));
                        }
                    });
                }
            } else {
                ToastUtils.showShort("请开启SD卡读写权限");
            }
        }));
    }

    /**
     * This is a named subfolder of the shared Pictures directory. It is created if missing and
     * returned either way.
     */
    public static File getAlbumStorageDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "示例相册");
        FileUtils.createOrExistsDir(file);
        return file;
    }

    /**
     * 获取图片
     */
    public abstract String getItemPath(int position);

    @Override
    protected boolean swipeBackEnable() {
        return false;
    }
}
