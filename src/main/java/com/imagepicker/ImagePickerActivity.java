/*
 * Lets the user pick images from MediaStore. After read permission is granted, queryFolders runs
 * on an IO thread, its folders fill the folder panel, and the first folder is shown in the grid.
 * Selection lives only in checkedPics: the public methods read or change it, and each change goes
 * through refreshChecked to keep the strip and counter in step. chooseComplete hands the first
 * path to crop or filter, or compresses all the paths. Every success path ends in
 * setResult(Intent), which adds extra, returns RESULT_OK and finishes.
 */
package com.imagepicker;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.CoreConstants;
import com.core.base.CoreActivity;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxSchedulersHelper;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.imagepicker.adapter.ImageAdapter;
import com.imagepicker.adapter.ImageCheckedAdapter;
import com.imagepicker.model.ImageFolderBean;
import com.imagepicker.model.ImageItemBean;
import com.router.Router;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.Flowable;
import top.zibin.luban.Luban;

/**
 * 相册选图：文件夹与图片网格来自MediaStore，单选点图即完成，多选最多maxCount张（0为不限），
 * 可拍照；选好后按isCrop裁剪（99）、userFilter滤镜（97），否则按isCompress压缩，
 * 结果为 pic、pics、backupPaths，并带回调用方的 extra。
 */
@Route(path = "/imgpicker/imagepicker")
public class ImagePickerActivity extends CoreActivity implements View.OnClickListener {

    public boolean showTakePhoto;
    private boolean isSingle;
    /**
     * 0 or less means no limit. It is read only by isBeMoreThanMaxCount and by the counter text.
     */
    private int maxCount;
    private boolean isCrop;
    private boolean userFilter;
    private boolean isCompress;
    private boolean isBackup;
    /**
     * The crop aspect ratio is passed unchanged to the crop screen and is 0 when the caller gives
     * none.
     */
    private int ratioX;
    private int ratioY;
    /**
     * A caller value that is put back into every successful result, whatever it contains.
     */
    private String extra;
    /**
     * The path the camera was told to write to. It is checked on return because the camera may
     * have saved nothing.
     */
    private String tempFilePath;

    private TextView btnBack;
    private TextView textFolder;
    private TextView btnComplete;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewChecked;
    private FrameLayout layoutFolder;

    private ImageAdapter imageAdapter;
    private ImageCheckedAdapter checkedAdapter;
    /**
     * Holds the picks in the order they were made. addCheckedPic compares by path, so the same
     * file is not added twice.
     */
    private final List<ImageItemBean> checkedPics = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_choose;
    }

    @Override
    protected void initView() {
        super.initView();
        btnBack = findViewById(R.id.btn_back);
        textFolder = findViewById(R.id.text_folder);
        btnComplete = findViewById(R.id.btn_complete);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewChecked = findViewById(R.id.recyclerView_checked);
        layoutFolder = findViewById(R.id.layout_folder);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // This activity is passed as the listener, so onClick handles these three views.
        addDisposables(RxViewHelper.setRxViewClicks(this, btnBack, textFolder, btnComplete));
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Missing extras fall back to an empty bundle, so every option below takes its default.
        if (bundle == null) bundle = new Bundle();
        // The camera entry and compression default to on, the other flags default to off, and a
        // maxCount of 0 means no limit.
        showTakePhoto = bundle.getBoolean("showTakePhoto", true);
        isSingle = bundle.getBoolean("isSingle");
        maxCount = bundle.getInt("maxCount");
        isCrop = bundle.getBoolean("isCrop");
        userFilter = bundle.getBoolean("userFilter");
        isCompress = bundle.getBoolean("isCompress", true);
        isBackup = bundle.getBoolean("isBackup");
        ratioX = bundle.getInt("ratioX", 0);
        ratioY = bundle.getInt("ratioY", 0);
        extra = bundle.getString("extra", "");

        // The grid starts empty and is filled by setCheckedFolder once the images are loaded.
        imageAdapter = new ImageAdapter(this, null);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(imageAdapter);
        checkedAdapter = new ImageCheckedAdapter(this, new ArrayList<>());
        recyclerViewChecked.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewChecked.setAdapter(checkedAdapter);
        // 单选时点图即完成，不显示完成按钮和已选列表
        btnComplete.setVisibility(isSingle ? View.GONE : View.VISIBLE);
        // Sets the first counter text and hides the empty strip before anything is picked.
        refreshChecked();
        // Registering enables deletePic, and onDestroy unregisters before the superclass runs.
        RxBus.register(this);

        // Images are queried only after read permission is granted. A refusal closes the picker
        // with no result.
        addDisposable(new RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        loadImages();
                    } else {
                        ToastUtils.showShort("请开启SD卡读写权限");
                        finish();
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        RxBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.text_folder) {
            // Toggles the folder panel; setCheckedFolder also hides it.
            layoutFolder.setVisibility(layoutFolder.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.btn_complete) {
            chooseComplete();
        }
    }

    private void loadImages() {
        // The MediaStore query runs on an IO thread, and the views are built on the main thread.
        addDisposable(Flowable.fromCallable(this::queryFolders)
                .compose(RxSchedulersHelper.iomain())
                .subscribe(folders -> {
                    layoutFolder.removeAllViews();
                    layoutFolder.addView(new FolderListView(this, folders));
                    // queryFolders always puts the all-images entry first, so index 0 exists even
                    // when no image was found.
                    setCheckedFolder(folders.get(0));
                }));
    }

    /**
     * 第一个是“所有图片”，其后按所在目录分组，新图在前
     */
    private List<ImageFolderBean> queryFolders() {
        // This entry collects every image whose file exists, newest first.
        ImageFolderBean all = new ImageFolderBean();
        all.name = "所有图片";
        all.images = new ArrayList<>();
        // LinkedHashMap keeps the folders in the order of their newest image, because rows arrive
        // newest first.
        Map<String, ImageFolderBean> dirs = new LinkedHashMap<>();
        // Try-with-resources closes the cursor. The query may return null, which the loop
        // condition handles.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                ImageItemBean item = new ImageItemBean();
                item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                item.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                // Rows whose file no longer exists are skipped, so stale MediaStore entries never
                // reach the grid.
                if (!FileUtils.isFileExists(item.path)) continue;
                all.images.add(item);
                // Folders are keyed by their absolute parent path, so two directories with the
                // same name stay separate even though they show the same name.
                File dir = new File(item.path).getParentFile();
                ImageFolderBean folder = dirs.get(dir.getAbsolutePath());
                if (folder == null) {
                    folder = new ImageFolderBean();
                    folder.name = dir.getName();
                    // The first image met in a folder is its newest, and it becomes the cover.
                    folder.cover = item;
                    folder.images = new ArrayList<>();
                    dirs.put(dir.getAbsolutePath(), folder);
                }
                folder.images.add(item);
            }
        }
        // With no images, the cover is an empty item rather than null.
        all.cover = all.images.isEmpty() ? new ImageItemBean() : all.images.get(0);
        List<ImageFolderBean> folders = new ArrayList<>();
        folders.add(all);
        folders.addAll(dirs.values());
        return folders;
    }

    public void setCheckedFolder(ImageFolderBean folder) {
        textFolder.setText(folder.name);
        imageAdapter.refreshData(folder.images);
        layoutFolder.setVisibility(View.GONE);
    }

    public boolean isSingle() {
        return isSingle;
    }

    public boolean isImageChecked(ImageItemBean item) {
        for (ImageItemBean bean : checkedPics) {
            // Matching is by path, not by identity, so an item created again for the same file
            // still counts as checked.
            if (bean.path.equals(item.path)) return true;
        }
        return false;
    }

    /**
     * 已选满时提示并返回true
     */
    public boolean isBeMoreThanMaxCount() {
        // With maxCount 3 and three picks this warns and returns true. addCheckedPic does not
        // check the limit itself.
        if (maxCount > 0 && checkedPics.size() >= maxCount) {
            ToastUtils.showShort(String.format(Locale.getDefault(), "最多只能选择%d张图片", maxCount));
            return true;
        }
        return false;
    }

    public void addCheckedPic(ImageItemBean item) {
        // Single mode keeps at most one pick, so the previous pick is replaced.
        if (isSingle) checkedPics.clear();
        if (!isImageChecked(item)) checkedPics.add(item);
        refreshChecked();
    }

    public void removeCheckedPic(ImageItemBean item) {
        removeCheckedPath(item.path);
    }

    private void removeCheckedPath(String path) {
        Iterator<ImageItemBean> iterator = checkedPics.iterator();
        while (iterator.hasNext()) {
            // Every entry with that path is removed through the iterator, which allows removal
            // during the loop.
            if (iterator.next().path.equals(path)) iterator.remove();
        }
        refreshChecked();
    }

    private void refreshChecked() {
        checkedAdapter.refreshData(checkedPics);
        // The strip is shown only in multi-select mode and only with at least one pick.
        recyclerViewChecked.setVisibility(isSingle || checkedPics.isEmpty() ? View.GONE : View.VISIBLE);
        // For example, two picks with maxCount 9 show 完成(2/9), and with no limit they show 完成(2).
        btnComplete.setText(maxCount > 0
                ? String.format(Locale.getDefault(), "完成(%d/%d)", checkedPics.size(), maxCount)
                : String.format(Locale.getDefault(), "完成(%d)", checkedPics.size()));
    }

    /**
     * 已选列表的预览中删除图片
     */
    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {@Tag("DELETE_PIC")})
    public void deletePic(String path) {
        // The grid is redrawn as well as the strip, because both show the selection.
        removeCheckedPath(path);
        imageAdapter.notifyDataSetChanged();
    }

    public void takePhoto() {
        addDisposable(new RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .subscribe(granted -> {
                    if (!granted) {
                        ToastUtils.showShort("请开启手机拍照及存储权限");
                        return;
                    }
                    // The camera writes to a new timestamped file in the picker's temp storage,
                    // and its path is kept for onActivityResult.
                    File file = new File(ImagePicker.getStorageDir("temp"), System.currentTimeMillis() + ".png");
                    tempFilePath = file.getAbsolutePath();
                    // A FileProvider content URI with read and write grants is passed, because the
                    // camera app is given a URI rather than a raw file path.
                    Uri uri = CoreUtil.getUriForFile(file);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, CoreConstants.ACTIVITY_REQUEST_CODE.TAKE_PHOTO);
                }));
    }

    public void chooseComplete() {
        if (checkedPics.isEmpty()) {
            ToastUtils.showShort("请选择图片");
            return;
        }
        // Paths are copied in pick order, and crop and filter use only the first one.
        ArrayList<String> paths = new ArrayList<>(checkedPics.size());
        for (ImageItemBean bean : checkedPics) {
            paths.add(bean.path);
        }
        // Crop comes before filter, and compression runs only when neither is set, so crop and
        // filter results are returned without compression.
        if (isCrop) {
            Router.build("/imgpicker/imagecrop")
                    .withInt("ratioX", ratioX)
                    .withInt("ratioY", ratioY)
                    .withString("srcPath", paths.get(0))
                    .navigation(this, CoreConstants.ACTIVITY_REQUEST_CODE.IMAGE_CROP);
        } else if (userFilter) {
            Router.build("/imgpicker/imagefilter")
                    .withString("path", paths.get(0))
                    .navigation(this, CoreConstants.ACTIVITY_REQUEST_CODE.IMAGEFILTER);
        } else {
            compressHandle(paths);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 取消裁剪、滤镜或拍照时留在选图页
        if (RESULT_OK != resultCode) return;
        switch (requestCode) {
            case CoreConstants.ACTIVITY_REQUEST_CODE.IMAGE_CROP: // 裁剪结果
                // The crop screen returns its file under path and the filter screen under pic, and
                // both are turned into a one-item result.
                setResult(data.getStringExtra("path"));
                break;
            case CoreConstants.ACTIVITY_REQUEST_CODE.IMAGEFILTER: // 滤镜结果
                setResult(data.getStringExtra("pic"));
                break;
            case CoreConstants.ACTIVITY_REQUEST_CODE.TAKE_PHOTO: // 拍照结果
                // No file means the camera saved nothing, so the picker stays open.
                if (!FileUtils.isFileExists(tempFilePath)) return;
                ImageItemBean item = new ImageItemBean();
                item.path = tempFilePath;
                item.name = FileUtils.getFileName(tempFilePath);
                // In single mode the photo replaces the pick. In multi mode it is added only below
                // the limit, and completion then runs with whatever is checked.
                if (isSingle || !isBeMoreThanMaxCount()) addCheckedPic(item);
                chooseComplete();
                break;
        }
    }

    private void setResult(String path) {
        // An empty path leaves the picker open instead of returning an empty result.
        if (ObjectUtils.isEmpty(path)) return;
        ArrayList<String> paths = new ArrayList<>(1);
        paths.add(path);
        Intent data = new Intent();
        data.putExtra("pic", path);
        data.putStringArrayListExtra("pics", paths);
        setResult(data);
    }

    private void setResult(Intent data) {
        // Every successful exit passes through here, so the caller always gets its extra back.
        data.putExtra("extra", extra);
        setResult(RESULT_OK, data);
        finish();
    }

    private void compressHandle(ArrayList<String> list) {
        showProgress("处理中...");
        addDisposable(Flowable.just(list)
                .map(paths -> {
                    // Without compression the original paths are returned unchanged.
                    if (isCompress) return compress(paths);
                    Map<String, List<String>> map = new HashMap<>();
                    map.put("paths", paths);
                    return map;
                }).compose(RxSchedulersHelper.iomain())
                .subscribe(maps -> {
                    dismissProgress();
                    List<String> paths = maps.get("paths");
                    // compress returns a map without paths when Luban throws IOException, and that
                    // case ends here as a failure.
                    if (ObjectUtils.isEmpty(paths)) {
                        ToastUtils.showShort("图片处理失败");
                        return;
                    }
                    Intent data = new Intent();
                    data.putExtra("pic", paths.get(0));
                    data.putStringArrayListExtra("pics", new ArrayList<>(paths));
                    List<String> backupPaths = maps.get("backupPaths");
                    if (backupPaths != null) {
                        data.putStringArrayListExtra("backupPaths", new ArrayList<>(backupPaths));
                    }
                    setResult(data);
                }, e -> {
                    // 图片无法解码等
                    dismissProgress();
                    ToastUtils.showShort("图片处理失败");
                }));
    }

    /**
     * Luban压缩（小于100KB不压缩）到缓存Pictures目录，isBackup时另存一份到Pictures/Backup
     */
    private Map<String, List<String>> compress(List<String> paths) {
        Map<String, List<String>> map = new HashMap<>();
        try {
            // get() compresses synchronously on the calling thread, and compressHandle runs this
            // on an IO thread.
            map.put("paths", toPaths(Luban.with(this).load(paths).ignoreBy(100)
                    .setTargetDir(CoreUtil.getExternalCacheDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath())
                    .get()));
            if (isBackup) {
                // The backup runs a second full compression of the originals into another
                // directory; it does not copy the first output.
                map.put("backupPaths", toPaths(Luban.with(this).load(paths).ignoreBy(100)
                        .setTargetDir(CoreUtil.getExternalCacheDirectory(Environment.DIRECTORY_PICTURES + "/Backup").getAbsolutePath())
                        .get()));
            }
        } catch (IOException e) {
            // If only the backup step fails, paths is kept and the result goes out without
            // backupPaths.
            e.printStackTrace();
        }
        return map;
    }

    private static List<String> toPaths(List<File> files) {
        List<String> paths = new ArrayList<>(files.size());
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }
}
