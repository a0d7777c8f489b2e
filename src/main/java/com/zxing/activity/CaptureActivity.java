/*
 * Scans a QR code from the camera preview and returns its text. Two conditions must both hold
 * before the preview starts: camera permission, recorded in permissionGranted, and a ready
 * surface, recorded in surfaceReady. openCamera and surfaceCreated each check the other's state,
 * so the preview starts whichever of the two happens last. Each preview frame goes to a QR-only,
 * UTF-8 MultiFormatReader. The first frame that decodes releases the camera and finishes the
 * Activity with the text under "result_string". The camera is released in onPause and opened again
 * in onResume.
 */
package com.zxing.activity;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.base.CoreActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zxing.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫描二维码：相机预览帧交给 zxing 解码，解出的文字以 "result_string" 返回
 */
@Route(path = "/zxing/scanqrcode")
public class CaptureActivity extends CoreActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Shares its holder with the camera; surfaceCreated and surfaceDestroyed track when that
     * holder can be drawn on.
     */
    private SurfaceView previewView;
    /**
     * Null whenever no camera is held; openCamera, releaseCamera and onPreviewFrame all test this.
     */
    private Camera camera;
    private boolean surfaceReady;
    private boolean permissionGranted;
    /**
     * One reader is reused for every frame, which is why it is reset after each decode attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_capture;
    }

    @Override
    protected void initView() {
        super.initView();
        previewView = findViewById(R.id.preview_view);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // Limiting the formats to QR_CODE keeps the reader from trying every barcode type on each
        // frame.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // Registered before asking for permission, so surfaceCreated can mark the surface ready
        // while the request is still pending.
        previewView.getHolder().addCallback(this);
        addDisposable(new RxPermissions(this).request(Manifest.permission.CAMERA).subscribe(granted -> {
            if (granted) {
                permissionGranted = true;
                openCamera();
            } else {
                ToastUtils.showShort("请开启相机权限");
                finish();
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before permission is granted this returns at once; after a pause it reopens the camera
        // released in onPause.
        openCamera();
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so another app can take the camera while this one is in
        // the background.
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        // The camera != null check keeps a second open when onResume and the permission callback
        // both call this.
        if (!permissionGranted || camera != null) return;
        try {
            camera = Camera.open();
            // Camera.open returns null when the device has no back-facing camera; the Activity
            // then stays open with no preview.
            if (camera == null) return;
            // Rotates only the on-screen preview to portrait; the frame bytes passed to
            // onPreviewFrame stay in sensor orientation.
            camera.setDisplayOrientation(90);
            // If the surface is not ready yet, surfaceCreated starts the preview later.
            if (surfaceReady) startPreview();
        } catch (RuntimeException e) {
            LogUtils.e(e);
            ToastUtils.showShort("打开相机失败");
            finish();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(previewView.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        // The callback is cleared before stopping so that no frame arrives for a camera that is
        // being released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * 每一帧（NV21，前 width*height 字节为亮度）解码一次，解出即返回
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // After releaseCamera has run, frames that are still queued see camera == null and are
        // dropped.
        if (camera == null || data == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Crops nothing: the window covers the full frame from (0,0), e.g. 1280x720. Only the
        // first width*height luminance bytes are read, and the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Released before finishing, so later queued frames stop at the null check above.
            releaseCamera();
            Intent intent = new Intent();
            intent.putExtra("result_string", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (NotFoundException e) {
            // 这一帧没有二维码，等下一帧
        } finally {
            // Runs after success and after a miss, clearing any state from this frame before the
            // next one is decoded.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceReady = true;
        // Covers the case where the camera opened before the surface existed.
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The camera stays open here; onPause releases it.
        surfaceReady = false;
    }

    @Override
    protected boolean swipeBackEnable() {
        return false;
    }
}
