/*
 * Shows a bottom sheet offering the album or the camera, then sends the chosen picture through
 * optional compression, cropping and filter screens, and returns the final path or paths to the
 * caller. init reads the options from the intent extras into fields that the later result handlers
 * read. onActivityResult dispatches each screen's result by request code and chains on to the next
 * screen. tempFilePath carries the camera output file from takePhoto to its result handler.
 * Compression runs on RxJava worker threads, and each subscription is registered through
 * addDisposable.
 */
package com.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.CoreConstants;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxSchedulersHelper;
import com.core.util.CoreJsonUtil;
import com.core.util.CoreUtil;
import com.core.widget.BottomAlertDialog;
import com.router.Router;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.zibin.luban.Luban;

@Route(path = "/imgpicker/imageloader")
public class ImagePicker extends CoreActivity {

    private static final String TEMP_DIR = "temp";
    /**
     * Stays 1 only when the intent carries no extras; with extras, a missing "maxCount" reads as
     * 0.
     */
    private int maxCount = 1;
    private boolean isCompress;
    private boolean isCrop;
    private String tempFilePath;
    private int ratioX;
    private int ratioY;
    private boolean isSingle;//单选 操作&多选操作(>1)
    private String extra;
    private boolean isBackup;
    /**
     * Set by onPause and cleared before the camera launches, so it shows whether the camera screen
     * actually came to the front.
     */
    private boolean isPause;
    private boolean userFilter;//是否在选择后进入滤镜功能

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_picker;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isCrop = bundle.getBoolean("isCrop");
            // Unlike the other flags, compression is on unless the caller turns it off.
            isCompress = bundle.getBoolean("isCompress", true);
            isSingle = bundle.getBoolean("isSingle");
            userFilter = bundle.getBoolean("userFilter");
            isBackup = bundle.getBoolean("isBackup");
            extra = bundle.getString("extra", "");
            maxCount = bundle.getInt("maxCount");
            // Both ratios default to 0 and are passed as they are to the crop screen.
            ratioX = bundle.getInt("ratioX", 0);
            ratioY = bundle.getInt("ratioY", 0);
        }

        final BottomAlertDialog dialog = new BottomAlertDialog(this);
        // Items are told apart by their label text, so each case string must match the label given
        // in setItems.
        dialog.setItems(new String[]{"相片", "拍照"}, v -> {
            final String txt = ((TextView) v).getText().toString();
            // dismiss, unlike cancel, does not fire the cancel listener, so choosing an item keeps
            // this activity open for the result.
            dialog.dismiss();
            switch (txt) {
                case "相片":
                    // The album screen hides its own camera entry, because this sheet already
                    // offers one, and gets the count, selection, compression and backup options;
                    // its result comes back as IMAGE_CHOOSE.
                    Router.build("/imgpicker/imagepicker")
                            .withBoolean("showTakePhoto", false)
                            .withInt("maxCount", maxCount)
                            .withBoolean("isSingle", isSingle)
                            .withBoolean("isCompress", isCompress)
                            .withBoolean("isBackup", isBackup)
                            .navigation(ImagePicker.this, CoreConstants.ACTIVITY_REQUEST_CODE.IMAGE_CHOOSE);
                    break;
                case "拍照":
                    takePhoto();
                    break;
            }
        });

        dialog.setBtnCancleListener(v -> dialog.cancel());
        // Cancelling by the button or by back closes the picker with no result.
        dialog.setOnCancelListener(dialog1 -> finish());
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }

    private void takePhoto() {
        // RxPermissions emits a single value, true only when all three permissions are granted.
        Disposable disposable = new RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .subscribe(granted -> {
                    if (granted) {
                        try {
                            isPause = false;
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File dirFile = getStorageDir(TEMP_DIR);
                            // The photo goes to Pictures/temp under a millisecond timestamp name,
                            // e.g. 1700000000000.png; the path is kept for takePhotoResultHandle.
                            File file = new File(dirFile, System.currentTimeMillis() + ".png");
                            tempFilePath = file.getAbsolutePath();
                            Uri uri = CoreUtil.getUriForFile(file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            startActivityForResult(intent, CoreConstants.ACTIVITY_REQUEST_CODE.TAKE_PHOTO);
                            // If onPause has not fired within 300 ms, the camera is taken not to
                            // have opened, so the user is asked to enable the permissions and the
                            // picker closes.
                            new Handler().postDelayed(() -> {
                                if (!isPause) {
                                    ToastUtils.showShort("请开启手机拍照及存储权限");
                                    finish();
                                }
                            }, 300);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        finish();
                    }
                });
        addDisposable(disposable);
    }

    private void imageCrop(String tempFilePath) {
        ArrayList<String> list = new ArrayList<>();
        list.add(tempFilePath);
        // Compresses first and opens the crop screen with the first compressed path; on the camera
        // path the input has already been compressed once, so it goes through compress again.
        Disposable disposable = Flowable.just(list).map(paths -> compress(paths))
                .compose(RxSchedulersHelper.iomain())
                .subscribe(paths -> Router.build("/imgpicker/imagecrop")
                        .withInt("ratioX", ratioX)
                        .withInt("ratioY", ratioY)
                        .withString("srcPath", paths.get("paths").get(0))
                        .navigation(ImagePicker.this, CoreConstants.ACTIVITY_REQUEST_CODE.IMAGE_CROP), e -> {
                    // A picture that can't be decoded ends the picker with no result.
                    ToastUtils.showShort("图片处理失败");
                    finish();
                });
        addDisposable(disposable);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of any launched screen (album, camera, crop or filter) ends the picker with
        // no result; request codes not listed below are ignored.
        if (Activity.RESULT_OK != resultCode) {
            finish();
            return;
        }
        switch (requestCode) {
            case CoreConstants.ACTIVITY_REQUEST_CODE.IMAGE_CROP: // 裁剪结果
                imageCropResultHandle(data);
                break;
            case CoreConstants.ACTIVITY_REQUEST_CODE.IMAGE_CHOOSE: // 相册选择 结果
                chooseResultHandle(data);
                break;
            case CoreConstants.ACTIVITY_REQUEST_CODE.TAKE_PHOTO: // 拍照 结果
                takePhotoResultHandle();
                break;
            case CoreConstants.ACTIVITY_REQUEST_CODE.IMAGEFILTER: // 滤镜 结果
                filterResultHandle(data);
                break;
        }
    }



    private void chooseResultHandle(Intent data) {
        // The album returns one path in "pic". Cropping wins over the filter, and with neither the
        // intent is handed back as it arrived.
        if (this.isCrop) {
            this.imageCrop(data.getStringExtra("pic"));
        } else {
            if (userFilter) {
                Router.build("/imgpicker/imagefilter")
                        .withString("path", data.getStringExtra("pic"))
                        .navigation(this, CoreConstants.ACTIVITY_REQUEST_CODE.IMAGEFILTER);
            } else
                setResult(data);
        }
    }

    /**
     * Attaches the caller's "extra" string to non-empty data, replies OK and closes.
     */
    private void setResult(Intent data) {
        if (ObjectUtils.isNotEmpty(data))
            data.putExtra("extra", extra);
        setResult(RESULT_OK, data);
        finish();
    }

    private void takePhotoResultHandle() {
        // With no camera file there is no reply, and the activity stays open.
        if (!FileUtils.isFileExists(tempFilePath)) return;
        showProgress("处理中");
        // A camera photo is always compressed here, whatever isCompress says.
        Observable.just(tempFilePath)
                .map(path -> {
                    ArrayList<String> list = new ArrayList<>(1);
                    list.add(path);
                    return compress(list);
                }).compose(RxSchedulersHelper.io_main())
                .subscribe(new ResponseSubscriber<Map<String, List<String>>>() {
                    @Override
                    public void onSuccess(Map<String, List<String>> result) {
                        dismissProgress();
                        // "paths" is always present, because compress puts it on every return
                        // path.
                        String path = result.get("paths").get(0);
                        if (isCrop) {
                            imageCrop(path);
                            return;
                        }
                        if (userFilter) {
                            Router.build("/imgpicker/imagefilter")
                                    .withString("path", path)
                                    .navigation(ImagePicker.this, CoreConstants.ACTIVITY_REQUEST_CODE.IMAGEFILTER);
                            return;
                        }
                        // Goes through compressHandle, which compresses a second time when
                        // isCompress is set, to build the "pic"/"pics" reply.
                        compressHandle((ArrayList<String>) result.get("paths"), isCompress);
                    }

                    @Override
                    public void onFail(int errno, String error) {
                        // Processing failed: the picker ends with no result.
                        dismissProgress();
                        ToastUtils.showShort("图片处理失败");
                        finish();
                    }
                });
    }

    private void imageCropResultHandle(Intent data) {
        // The crop screen returns its output as "path"; if that file is missing, no reply is sent.
        tempFilePath = data.getStringExtra("path");
        if (!FileUtils.isFileExists(tempFilePath)) return;
        Intent intent = new Intent();
        intent.putExtra("pic", tempFilePath);
        setResult(intent);
    }

    private void filterResultHandle(Intent data) {
        // An empty filter result leaves the activity open without replying.
        if (ObjectUtils.isEmpty(data))
            return;
        String path = data.getStringExtra("pic");
        Intent intent = new Intent();
        intent.putExtra("pic", path);
        setResult(intent);
    }

    /**
     * Returns Pictures/<albumName> on shared external storage and creates the folder when it is
     * missing.
     */
    public static File getStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);

        FileUtils.createOrExistsDir(file);
        return file;
    }

    /**
     * 压缩选择回来的图片
     *
     * @param isCompress 是否压缩
     */
    private void compressHandle(ArrayList<String> list, boolean isCompress) {
        showProgress("处理中...");
        // The reply gives the first path as "pic", the whole list as "pics" and, when present,
        // "backupPaths"; e.g. inputs a and b with isBackup give pics [a', b'] and backupPaths
        // [a'', b''].
        Disposable disposable = Flowable.just(list)
                .map(paths -> {
                    if (isCompress) {
                        return compress(list);
                    } else {
                        Map<String, List<String>> map = new HashMap<>();
                        map.put("paths", list);
                        return map;
                    }
                }).compose(RxSchedulersHelper.iomain())
                .subscribe(maps -> {
                    dismissProgress();
                    final List<String> paths = maps.get("paths");
                    final List<String> backupPaths = maps.get("backupPaths");
                    LogUtils.e(CoreJsonUtil.toString(paths));
                    Intent data = new Intent();
                    // Requires at least one path, or get(0) throws.
                    data.putExtra("pic", paths.get(0));
                    // The cast holds because both branches above put an ArrayList under "paths".
                    data.putStringArrayListExtra("pics", (ArrayList<String>) paths);
                    if (null != backupPaths) {
                        data.putStringArrayListExtra("backupPaths", (ArrayList<String>) backupPaths);
                        LogUtils.d(CoreJsonUtil.toString(backupPaths));
                    }
                    setResult(data);
                });
        addDisposable(disposable);
    }


    /**
     * 压缩图片
     */
    private Map<String, List<String>> compress(ArrayList<String> paths) {
        // Returns "paths" with the compressed files and, when isBackup, "backupPaths" with a
        // second compressed set in a Backup subfolder of the cache. An IOException (no room for
        // the copies, say) leaves "paths" holding the input unchanged, or only "backupPaths" out.
        List<File> files = null;
        List<File> backupFiles = null;
        try {
            // Luban's ignoreBy(100) leaves files under 100 KB uncompressed; the output goes to the
            // external cache's Pictures folder.
            files = Luban.with(ImagePicker.this)
                    .load(paths)
                    .ignoreBy(100)
                    .setTargetDir(CoreUtil.getExternalCacheDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath())
                    .get();
            if (isBackup) {
                backupFiles = Luban.with(ImagePicker.this)
                        .load(paths)
                        .ignoreBy(100)
                        .setTargetDir(CoreUtil.getExternalCacheDirectory(Environment.DIRECTORY_PICTURES + "/" + "Backup").getAbsolutePath())
                        .get();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Map<String, List<String>> map = new HashMap<>();
        // When the first pass produced nothing, the input paths are returned and any backup set is
        // dropped.
        if (ObjectUtils.isEmpty(files)) {
            map.put("paths", paths);
            return map;
        }
        List<String> filepaths = new ArrayList<>(files.size());
        for (File file : files) {
            filepaths.add(file.getAbsolutePath());
        }
        map.put("paths", filepaths);
        if (isBackup && backupFiles != null) {
            // The size of files is only a capacity hint; the backup list can differ in length.
            List<String> backupFilepaths = new ArrayList<>(files.size());
            for (File file : backupFiles) {
                backupFilepaths.add(file.getAbsolutePath());
            }
            map.put("backupPaths", backupFilepaths);
        }
        return map;
    }
}
