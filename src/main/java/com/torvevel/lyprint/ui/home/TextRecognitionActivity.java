/*
 * Shows text recognised by OCR from an image file next to the image, lets the user edit it in a
 * vertical or a horizontal layout, change its font size and print it. The image path arrives as
 * the "url" extra, and init starts both the OCR call and the image load from it. Two EditTexts
 * hold the same text, one for each direction, and the direction radio group copies the text across
 * on each switch. Printing draws scroll_view into a bitmap and saves it, rotating it first in
 * horizontal mode, then routes the saved file to /app/printview.
 */
package com.torvevel.lyprint.ui.home;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxSchedulersHelper;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.core.widget.TitleBar;
import com.core.widget.imageloader.CoreImageLoader;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.utils.CommonUtils;
import com.torvevel.lyprint.utils.OCRUtil;
import com.torvevel.lyprint.widget.FontSizeSettingDialog;
import com.router.Router;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;

/**
 * 文字识别
 */
@Route(path = "/app/textrecognition")
public class TextRecognitionActivity extends CoreActivity implements View.OnClickListener{

    private FrameLayout layout_content;
    private TitleBar titleBar;
    /**
     * Both editors carry the same recognised text: v_edit_content serves the vertical layout and
     * h_edit_content, placed inside hscrollview, serves the horizontal one; only one of them is
     * visible at a time.
     */
    private EditText v_edit_content,h_edit_content;
    private HorizontalScrollView hscrollview;
    private RadioButton btnHorizontal;
    private RadioGroup radioGroupDirection;
    private SubsamplingScaleImageView imgSrc;
    private CheckBox checkboxShowSrc;
    private TextView btnFontsizeSet;
    private ScrollView scroll_view;
    private FontSizeSettingDialog fontSizeSettingDialog;
    /**
     * Holds the one-shot sizing callback that initView registers on v_edit_content.
     */
    ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    /**
     * Local path of the source image, used as the OCR input and as the file loaded into imgSrc; it
     * stays null when no extras are passed.
     */
    private String srcUrl;
    /**
     * Base text size in pixels, read once from h_edit_content before any change. Every font-size
     * offset is added to this base, so offsets replace each other rather than accumulate.
     */
    private float fontSize;

    @Override
    public void initView() {
        super.initView();
        layout_content = findViewById(R.id.layout_content);
        titleBar = findViewById(R.id.title_bar);
        v_edit_content = findViewById(R.id.v_edit_content);
        h_edit_content = findViewById(R.id.h_edit_content);
        hscrollview = findViewById(R.id.hscrollview);
        btnHorizontal = findViewById(R.id.btn_horizontal);
        radioGroupDirection = findViewById(R.id.radio_group_direction);
        imgSrc = findViewById(R.id.img_src);
        checkboxShowSrc = findViewById(R.id.checkbox_show_src);
        btnFontsizeSet = findViewById(R.id.btn_fontsize_set);
        scroll_view = findViewById(R.id.scroll_view);

        fontSize = h_edit_content.getTextSize();
        // Enables the double-tap-and-drag zoom gesture on the source image.
        imgSrc.setQuickScaleEnabled(true);
        // The horizontal editor's size depends on the vertical editor's measured width, which is
        // zero until layout has run, so the sizing waits for a global layout pass.
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = v_edit_content.getWidth();
                // The width is scaled by A4_W / A4_H so the horizontal page keeps that proportion
                // to the vertical one. The float cast stops integer division from truncating the
                // ratio, and the int cast then drops the fraction of the result.
                int edit_content_width = (int) (width * ((float) CommonUtils.A4_W / CommonUtils.A4_H));
                h_edit_content.getLayoutParams().width = edit_content_width;
                // The minimum height equals the vertical editor's width, so the horizontal page is
                // at least as tall as the vertical page is wide.
                h_edit_content.setMinHeight(width);
                // Removed after the first call, so later layouts, such as the editor growing with
                // its text, do not resize the horizontal editor again.
                v_edit_content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        v_edit_content.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }


    @Override
    protected void setListener() {
        super.setListener();
        // Routes clicks on the font-size button and on the title bar's left and right views to
        // onClick.
        RxViewHelper.setRxViewClicks(this,btnFontsizeSet,titleBar.getLeftView(),titleBar.getRightView());
        radioGroupDirection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // On each switch, the text of the editor being hidden is copied into the one being
                // shown, so edits made in either layout carry over.
                if(checkedId == R.id.btn_vertical){
                    hscrollview.setVisibility(View.GONE);
                    v_edit_content.setVisibility(View.VISIBLE);
                    v_edit_content.setText(h_edit_content.getText().toString());
                }else{
                    // Horizontal mode shows hscrollview, which wraps h_edit_content, rather than
                    // the editor on its own.
                    hscrollview.setVisibility(View.VISIBLE);
                    v_edit_content.setVisibility(View.GONE);
                    h_edit_content.setText(v_edit_content.getText().toString());
                }
            }
        });

        checkboxShowSrc.setOnCheckedChangeListener((buttonView, isChecked) -> {
            imgSrc.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        // Set after the listener is attached, so a change to checked fires it and shows imgSrc. If
        // the box is already checked, the listener is not called and imgSrc keeps the visibility
        // it has from the layout.
        checkboxShowSrc.setChecked(true);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Without extras, neither OCR nor the image load starts, and srcUrl stays null.
        if(ObjectUtils.isNotEmpty(bundle)){
            // A missing "url" key yields an empty path, which is still passed to OCR and to the
            // image loader.
            srcUrl = bundle.getString("url","");
            loadTxt();
            loadSrcImg();
        }
    }

    private void loadTxt() {
        // The progress dialog stays up until the OCR callback runs. The recognised text is written
        // into both editors so that either direction starts with it.
        showProgress("正在识别...");
        OCRUtil.getInstance().discernTxt(srcUrl, txt -> {
            dismissProgress();
            v_edit_content.setText(txt);
            h_edit_content.setText(txt);
        });
    }

    public void loadSrcImg(){
        // Glide loads the source as a File, and its absolute path is handed to the subsampling
        // view instead of a decoded bitmap.
        CoreImageLoader.glide()
                .asFile()
                .load(new File(srcUrl))
                .into(new SimpleTarget<File>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onStop() {
                        super.onStop();
                    }

                    @Override
                    public void onResourceReady(@NonNull final File resource, @Nullable Transition<? super File> transition) {
                        String src = resource.getAbsolutePath();
                        int screen_width = ScreenUtils.getScreenWidth();
                        int screen_height = ScreenUtils.getScreenHeight();
                        // 174dp is taken off the screen height, and half of what remains, with the
                        // full screen width, forms the box that the initial scale is fitted to.
                        screen_height -= SizeUtils.dp2px(174);

                        float scale = CoreUtil.getInitImageScale(src, screen_width, (int) (screen_height * 0.5));
                        // Lets the user zoom up to 2 beyond the fitted scale; for example, an
                        // initial scale of 0.5 allows zooming to 2.5.
                        imgSrc.setMaxScale(2 + scale);
                        // Starts at the fitted scale, with centre point (0,0) in image coordinates
                        // and orientation 0.
                        imgSrc.setImage(ImageSource.uri(src), new ImageViewState(scale, new PointF(0, 0), 0));
                    }
                });
    }


    @Override
    public void onClick(View view) {
        // The title bar's left and right views are matched by the ids title_left and title_right:
        // the left one closes the screen and the right one starts printing.
        switch (view.getId()){
            case R.id.btn_fontsize_set:
                showFontSizeSettingDialog();
                break;
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                print();
                break;
        }
    }

    /**
     * 显示字体大小设置对话框
     */
    private void showFontSizeSettingDialog() {
        if(ObjectUtils.isEmpty(fontSizeSettingDialog)){
            fontSizeSettingDialog = new FontSizeSettingDialog(this);
            // The dialog is created once and reused. Its callback adds the offset in pixels to the
            // base fontSize, so a 40px base with offset 4 gives 44px in both editors, whatever
            // offset was chosen before.
            fontSizeSettingDialog.setResultCallback(offset -> {
                float size = fontSize + offset;
                v_edit_content.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
                h_edit_content.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
            });
        }
        fontSizeSettingDialog.show();
    }

    /**
     * 打印
     */
    private void print() {
        // Both editors lose focus before the snapshot, so neither holds focus while scroll_view is
        // drawn into the bitmap.
        v_edit_content.clearFocus();
        h_edit_content.clearFocus();
        // Read before the Observable so that the rotation choice and the "roate" extra use the
        // same direction.
        boolean isVertival = radioGroupDirection.getCheckedRadioButtonId() == R.id.btn_vertical;
        // The view snapshot is taken on the calling thread; only saving, and rotating in
        // horizontal mode, happens inside the Observable.
        final Bitmap bitmap = CoreUtil.BitmapUtil.getViewBitmap(scroll_view);
        Observable.create((ObservableOnSubscribe<String>) emitter -> {
            if(!isVertival){
                // Horizontal pages are rotated 90 degrees about their centre before saving, and
                // "roate" tells the print screen that the image was rotated.
                emitter.onNext(CoreUtil.saveBitmap(ImageUtils.rotate(bitmap,90,bitmap.getWidth()/2,bitmap.getHeight()/2)));
            }else{
                emitter.onNext(CoreUtil.saveBitmap(bitmap));
            }
            emitter.onComplete();
        }).compose(RxSchedulersHelper.io_main())
                .subscribe(new ResponseSubscriber<String>() {
                    @Override
                    public void onSuccess(String data) {
                        dismissProgress();
                        // The saved image path is passed as both "pic" and "srcUrl".
                        Router.build("/app/printview")
                                .withBoolean("roate",!isVertival)
                                .withString("pic",data)
                                .withString("srcUrl", data)
                                .navigation();
                    }

                    @Override
                    public void onFail(int errCode, String errorMsg) {
                        dismissProgress();
                        ToastUtils.showShort("图片生成失败");
                    }
                });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_text_recognition;
    }

}
