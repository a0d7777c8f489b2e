/*
 * Lets the user crop one image and returns the cropped file's path to the caller. init reads the
 * source path and an optional aspect ratio from the launch extras and loads the image into the
 * CropImageView. The buttons close the screen, reload the source, rotate it, or crop it. Cropping
 * runs asynchronously. On success the bitmap is saved and its path is returned with RESULT_OK.
 */
package com.imagepicker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.base.CoreActivity;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.core.widget.imageloader.CoreImageLoader;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;

@Route(path = "/imgpicker/imagecrop")
public class ImageCropActivity extends CoreActivity implements View.OnClickListener {

    /**
     * Set from the "srcPath" extra and read again by reset, which reloads the image from this
     * path.
     */
    private String srcPath;
    private ImageButton btnClose;
    private TextView btnReset;
    private ImageButton btnRotate;
    private TextView btnComplete;
    private CropImageView cropImageView;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_crop;
    }

    @Override
    public void initView() {
        StatusBarUtil.setTranslucent(this);
        StatusBarUtil.setDarkMode(this);

        btnClose = findViewById(R.id.btn_close);
        btnReset = findViewById(R.id.btn_reset);
        btnRotate = findViewById(R.id.btn_rotate);
        btnComplete = findViewById(R.id.btn_complete);
        cropImageView = findViewById(R.id.cropImageView);

        // The crop frame cannot shrink below 100dp and starts covering 75% of the image.
        cropImageView.setMinFrameSizeInDp(100);
        cropImageView.setInitialFrameScale(0.75f);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is loaded, so the crop view stays empty.
        if (ObjectUtils.isNotEmpty(bundle)) {
            srcPath = bundle.getString("srcPath");

            // Both default to 0. For example, ratioX 3 and ratioY 4 lock the frame to 3:4, while
            // ratioX 3 with no ratioY falls back to free mode.
            int ratioX = bundle.getInt("ratioX", 0);
            int ratioY = bundle.getInt("ratioY", 0);

            // Use a fixed aspect ratio only when both sides are given
            if (ratioX > 0 & ratioY > 0) {
                cropImageView.setCustomRatio(ratioX, ratioY);
            } else {
                cropImageView.setCropMode(CropImageView.CropMode.FREE);
            }

            loadImage();
        }
    }

    private void loadImage() {
        CoreImageLoader.load(srcPath, cropImageView);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Clicks on all four buttons are delivered to onClick below through RxViewHelper.
        RxViewHelper.setRxViewClicks(this, btnClose, btnReset, btnRotate, btnComplete);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (R.id.btn_close == id) {
            finish();
        } else if (R.id.btn_reset == id) {
            loadImage();
        } else if (R.id.btn_rotate == id) {
            // Each press turns the image a further 90 degrees.
            cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
        } else if (R.id.btn_complete == id) {
            complete();
        }
    }

    private void complete() {
        cropImageView.cropAsync(new CropCallback() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                // An empty path means the save failed. The activity then finishes without setting
                // RESULT_OK.
                String croppedPath = CoreUtil.saveBitmap(bitmap);
                if (ObjectUtils.isNotEmpty(croppedPath)) {
                    Intent intent = new Intent();
                    intent.putExtra("path", croppedPath);

                    ArrayList<String> list = new ArrayList<>();
                    list.add(croppedPath);

                    // Both extras carry the same path. ImageFilterActivity reads "path", and
                    // "pics" gives a one-item list for callers that expect several images.
                    intent.putStringArrayListExtra("pics", list);

                    setResult(RESULT_OK, intent);

                    finish();
                } else {
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                // The activity stays open after a failed crop, so the user can try again.
                ToastUtils.showShort("裁剪失败");
            }
        });
    }
}
