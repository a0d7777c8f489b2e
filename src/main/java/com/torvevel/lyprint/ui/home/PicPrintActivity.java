/*
 * Image-print editor screen: pictures passed in as "pics" are backed up, loaded with Glide and
 * placed on a StickerView, and text stickers can be added when no pictures were passed. Every edit
 * action (crop, filter, replace, text style, font) works on the sticker view's current sticker,
 * and selection callbacks switch between the picture tab bar and the text tab bar. Picker and crop
 * screens are opened for a result, and their returned path flows back through onActivityResult
 * into replaceSticker. Printing renders layoutContent to a bitmap, saves it off the main thread
 * and opens the print preview route with the saved file path. RxBus registration in init is paired
 * with unregistration in onDestroy so font-change events stop reaching a torn-down sticker view.
 */
package com.torvevel.lyprint.ui.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxSchedulersHelper;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.core.widget.TitleBar;
import com.core.widget.imageloader.CoreImageLoader;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.home.adapter.TxtTypefaceAdapter;
import com.torvevel.lyprint.widget.FontsDialog;
import com.torvevel.lyprint.widget.ImageFilterDialog;
import com.router.Router;
import com.sticker.DrawableSticker;
import com.sticker.Sticker;
import com.sticker.StickerView;
import com.sticker.TXTSticker;
import com.sticker.TextSticker;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;

/**
 * @Description 图片打印
 */

@Route(path = "/app/printpic")
public class PicPrintActivity extends CoreActivity implements View.OnClickListener, FontsDialog.OnTextStyleChangedListener {


    private TitleBar titleBar;
    private StickerView stickerView;
    private View btnUpdatePic;
    private View btnImgFilter;
    private View btnImgCrop;
    /**
     * Tab bar shown while a picture sticker is selected; it is swapped with layoutTxtpicTabs by
     * the sticker selection callbacks.
     */
    private View layoutPicTabs;
    private View btnTxt;
    private View btnAddPic;
    private ScrollView scrollView;
    private View layoutContent;
    private View layoutTxtpicTabs;
    /**
     * Minimum canvas height in pixels, derived from the screen width in initStickerView.
     */
    private int minHeight = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pic_print;
    }

    @Override
    protected void initView() {
        super.initView();
        scrollView = findViewById(R.id.scrollView);
        titleBar = findViewById(R.id.title_bar);
        stickerView = findViewById(R.id.sticker_view);
        btnUpdatePic = findViewById(R.id.btn_update_pic);
        btnImgFilter = findViewById(R.id.btn_img_filter);
        btnImgCrop = findViewById(R.id.btn_img_crop);
        layoutPicTabs = findViewById(R.id.layout_pic_tabs);
        layoutTxtpicTabs = findViewById(R.id.layout_txtpic_tabs);
        btnTxt = findViewById(R.id.btn_txt);
        btnAddPic = findViewById(R.id.btn_add_pic);
        layoutContent = findViewById(R.id.layout_content);
        initStickerView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // All seven clickable views are routed through this activity's onClick, which dispatches
        // on the view id.
        RxViewHelper.setRxViewClicks(this, titleBar.getLeftView(), titleBar.getRightView(),
                btnUpdatePic, btnImgFilter, btnImgCrop, btnTxt, btnAddPic);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // Needed before changeFont can receive the font-change events posted under its tag.
        RxBus.register(this);
        Bundle bundle = getIntent().getExtras();
        // With no extras at all, the text button keeps whatever visibility the layout gives it.
        if (ObjectUtils.isNotEmpty(bundle)) {
            ArrayList<String> arrayList = bundle.getStringArrayList("pics");
            if (ObjectUtils.isNotEmpty(arrayList)) {
                // When pictures are passed in, text stickers cannot be added from this screen, so
                // the text button is hidden.
                btnTxt.setVisibility(View.GONE);
                loadPics(arrayList);
            } else {
                btnTxt.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Unregistering before stickerView is nulled keeps changeFont, which dereferences
        // stickerView, from running after teardown.
        RxBus.unregister(this);
        stickerView.removeAllStickers();
        stickerView = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_txt:
                addTxtSticker();
                break;
            case R.id.btn_img_crop:
                showCropPic();
                break;
            case R.id.btn_img_filter:
                showFilter();
                break;
            case R.id.btn_update_pic:
                updatePic();
                break;
            case R.id.btn_add_pic:
                addPic();
                break;
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                print();
                break;
            default:
                break;
        }
    }

    private void showCropPic() {
        Sticker sticker = stickerView.getCurrentSticker();
        if (ObjectUtils.isEmpty(sticker)) {
            return;
        }
        // Only stickers carrying a resource path can be cropped; text stickers and stickers
        // without a file are ignored.
        String path = sticker.getResPath();
        if (ObjectUtils.isEmpty(path)) {
            return;
        }
        // Request code 99 marks a crop result; onActivityResult handles it like a pick and
        // replaces the current sticker with the cropped file.
        Router.build("/imgpicker/imagecrop")
                .withString("srcPath",path)
                .navigation(PicPrintActivity.this,99);
    }

    /**
     * 加载传入的图片，先备份一份副本作为原图
     */
    private void loadPics(final ArrayList<String> arrayList) {
        for (String path : arrayList) {
            // Each picture gets a copy under a random UUID name in the Backup pictures cache
            // folder, so duplicate input paths still get separate backup files.
            File newFile = new File(CoreUtil.getExternalCacheDirectory(Environment.DIRECTORY_PICTURES + "/Backup"), UUID.randomUUID().toString() + ".png");
            FileUtils.copy(new File(path), newFile);
            // The original path is displayed, while the backup copy is stored as the origin path
            // that filters later start from.
            addSticker(path, newFile.getAbsolutePath(), 1,1);
        }
    }

    /**
     * 增加文字
     */
    private void addTxtSticker() {
        TXTSticker txtSticker = new TXTSticker(PicPrintActivity.this);
        txtSticker.handleResizeText();
        txtSticker.setShowRightTopIcon(false);
        txtSticker.setShowLeftBottomIcon(false);
        txtSticker.setStickerType(6);
        // The sticker is added and selected before the dialog opens, so showTxtDialog fills the
        // dialog from this new sticker.
        stickerView.addSticker(txtSticker, 2,3);
        showTxtDialog();
    }


    private void updateTxtSticker(String text) {
        Sticker sticker = stickerView.getCurrentSticker();
        // Both text sticker kinds take the new text, but each uses its own resize method before
        // the view is redrawn.
        if (ObjectUtils.isNotEmpty(sticker) && sticker instanceof TextSticker) {
            TextSticker textSticker = (TextSticker) sticker;
            textSticker.setSrcText(text);
            textSticker.resizeText();
            stickerView.invalidate();
        } else if (ObjectUtils.isNotEmpty(sticker) && sticker instanceof TXTSticker) {
            TXTSticker textSticker = (TXTSticker) sticker;
            textSticker.setSrcText(text);
            textSticker.handleResizeText();
            stickerView.invalidate();
        }

    }

    /**
     * 加载图片并作为贴纸添加
     */
    private void addSticker(final String path, final String originResPath, final int stickerType,final  int gravity) {
        // Loading is asynchronous; the progress indicator is dismissed only when Glide delivers
        // the drawable.
        showProgress("添加中...");
        CoreImageLoader.glide().asDrawable().load(path).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                dismissProgress();
                Sticker sticker = new DrawableSticker(resource);
                sticker.setResPath(path);
                // Only type 1 stickers record the origin path and type; other types keep only the
                // displayed path.
                if (stickerType == 1) {
                    sticker.setOriginResPath(originResPath);
                    sticker.setStickerType(1);
                }
                stickerView.addSticker(sticker, 16,gravity);
            }
        });

    }

    /**
     * 增加图片
     */
    private void addPic() {
        // Passes null to the sticker view first; otherwise this is the same picker call as
        // updatePic, so the result also returns through request code 98 and replaceSticker, which
        // adds the image when replace returns false.
        stickerView.onHanldStickerChanged(null);
        Router.build("/imgpicker/imagepicker")
                .withBoolean("userFilter",false)
                .withBoolean("isSingle",true)
                .withBoolean("isBackup",true)
                .withBoolean("isCompress",true)
                .navigation(PicPrintActivity.this,98);
    }

    /**
     * Created on first use and reused, so its listener is registered only once.
     */
    private FontsDialog fontsDialog;

    private void showTxtDialog() {
        if (ObjectUtils.isEmpty(fontsDialog)) {
            fontsDialog = new FontsDialog(this, 2);
            fontsDialog.setChangedListener(this);
        }

        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker instanceof TextSticker) {
            TextSticker txtSticker = (TextSticker) sticker;
            fontsDialog.setEditContent(txtSticker.getText());
            fontsDialog.setFontPath(txtSticker.getFontPath());
            // Text size is stored in pixels and shown in sp, the inverse of the sp2px conversion
            // in textSizeChanged.
            fontsDialog.setTextStyle(txtSticker.isTextBold(), txtSticker.isTextItalic(), txtSticker.isTextUnderLine(), txtSticker.isTextStrikeThru(), txtSticker.getTextAlign(), SizeUtils.px2sp(txtSticker.getTextSize()));
            fontsDialog.setMaxEditTextNum(50);
        } else if (sticker instanceof TXTSticker) {
            TXTSticker txtSticker = (TXTSticker) sticker;
            fontsDialog.setEditContent(txtSticker.getText());
            fontsDialog.setFontPath(txtSticker.getFontPath());
            fontsDialog.setTextStyle(txtSticker.isTextBold(), txtSticker.isTextItalic(), txtSticker.isTextUnderLine(), txtSticker.isTextStrikeThru(), txtSticker.getTextAlign(), SizeUtils.px2sp(txtSticker.getTextSize()));
            fontsDialog.setMaxEditTextNum(50);
        }
        // With a non-text sticker selected the dialog still opens, keeping whatever content it
        // last showed.
        fontsDialog.show();
    }

    private void initStickerView() {
        Rect windowVisibleDisplayFrame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
        // With a 1080 px wide screen and dp2px(24) = 72 px, (1080 − 72) × 1.41 = 1421.28,
        // truncated to 1421 px.
        minHeight = (int) ((ScreenUtils.getScreenWidth() - SizeUtils.dp2px(24)) * 1.41);
        stickerView.setMinHeight(minHeight);
        stickerView.calculateMinHeight();
        stickerView.configDefaultIcons();
        stickerView.setLocked(false);
        stickerView.setConstrained(true);

        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerClicked(@NonNull Sticker sticker) {

                // Tapping a TXTSticker reopens the text dialog, prefilled from that sticker.
                if (sticker instanceof TXTSticker) {
                    showTxtDialog();
                }

            }

            @Override
            public void onStickerDeleted(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerDragFinished(@NonNull Sticker sticker) {
                // Scrolling is re-enabled once the drag ends, undoing the block set on touch down.
                scrollView.requestDisallowInterceptTouchEvent(false);
            }

            @Override
            public void onStickerTouchedDown(@NonNull Sticker sticker) {
                // Stops the ScrollView from intercepting the gesture, so dragging a sticker moves
                // the sticker rather than scrolling the page.
                scrollView.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onStickerZoomFinished(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerFlipped(@NonNull Sticker sticker) {
            }

            @Override
            public void onStickerDoubleTapped(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerUnSelected() {
                // With nothing selected, the text tab bar is shown.
                layoutPicTabs.setVisibility(View.GONE);
                layoutTxtpicTabs.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStickerSelected() {
                // Any selected sticker other than a TXTSticker counts as a picture and shows the
                // picture tabs.
                if (!(stickerView.getCurrentSticker() instanceof TXTSticker)){
                    layoutPicTabs.setVisibility(View.VISIBLE);
                    layoutTxtpicTabs.setVisibility(View.GONE);
                } else {
                    layoutPicTabs.setVisibility(View.GONE);
                    layoutTxtpicTabs.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void updatePic() {
        // Request code 98 returns to onActivityResult, where the picked image replaces the
        // currently selected sticker.
        Router.build("/imgpicker/imagepicker")
                .withBoolean("userFilter",false)
                .withBoolean("isSingle",true)
                .withBoolean("isBackup",true)
                .withBoolean("isCompress",true)
                .navigation(PicPrintActivity.this,98);

    }

    private ImageFilterDialog imageFilterDialog;

    /**
     * 添加滤镜
     */
    private void showFilter() {
        // Only checks that a sticker is selected; the dialog then starts from its origin path.
        if (ObjectUtils.isEmpty(stickerView.getCurrentSticker())) {
            ToastUtils.showShort("请选择图片添加滤镜");
            return;
        }
        if (ObjectUtils.isEmpty(imageFilterDialog)) {
            imageFilterDialog = new ImageFilterDialog(PicPrintActivity.this);
        }
        // Filters are previewed from the origin path rather than the displayed file, so filters do
        // not stack on one another.
        imageFilterDialog.showFilter(stickerView.getCurrentSticker().getOriginResPath(), new ImageFilterDialog.ImageFilterCheckedListener() {
            @Override
            public void onFilterChecked(Drawable drawable) {
                setFilter(drawable);
            }
        });
    }

    /**
     * 添加/取消滤镜
     *
     * @param drawable 滤镜处理后的图片，为空时恢复原图
     */
    private void setFilter(Drawable drawable) {
        Sticker sticker = stickerView.getCurrentSticker();
        if (ObjectUtils.isEmpty(sticker)) {
            return;
        }
        // A null drawable means "no filter": the origin file is reloaded and used as both
        // displayed and origin path.
        if (ObjectUtils.isEmpty(drawable)) {
            String srcPath = sticker.getOriginResPath();
            replaceSticker(srcPath, srcPath);
            return;
        }
        // The filtered drawable exists only in memory; the new sticker keeps the old paths, so
        // crop and later filters still use the files.
        DrawableSticker drawableSticker = new DrawableSticker(drawable);
        drawableSticker.setResPath(sticker.getResPath());
        drawableSticker.setOriginResPath(sticker.getOriginResPath());
        drawableSticker.setStickerType(1);
        stickerView.replace(drawableSticker);
    }


    /**
     * 替换当前图片贴纸，替换失败时新增
     */
    private void replaceSticker(final String path, final String originPah) {
        // Used by filter removal and by picker and crop results; the progress indicator stays up
        // until Glide delivers the image.
        showProgress("正在处理...");
        CoreImageLoader.glide().asDrawable().load(path).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                dismissProgress();
                Sticker newSticker = new DrawableSticker(resource);
                newSticker.setResPath(path);
                newSticker.setOriginResPath(originPah);
                newSticker.setStickerType(1);
                // The new sticker is added as a fresh one only when the sticker view reports that
                // replace failed.
                if (!stickerView.replace(newSticker, false)) {
                    stickerView.addSticker(newSticker, 16,1);
                }
            }
        });

    }

    private void print() {
        // An empty canvas shows a toast and never reaches rendering or saving.
        if (stickerView.getStickerCount() == 0) {
            ToastUtils.showShort(R.string.no_content);
            return;
        }
        showProgress("");
        // A null result means rendering failed; getPriviewBitmap has already shown the toast, so
        // only the progress indicator is cleared here.
        SparseArray<Bitmap> preview = getPriviewBitmap();
        if (preview == null) {
            // getPriviewBitmap has shown 生成预览图失败
            dismissProgress();
            return;
        }
        savePreviewBitmap(preview).subscribe(new ResponseSubscriber<String>() {
            @Override
            public void onSuccess(String filePath) {
                dismissProgress();
                // The saved file path is passed to the preview screen as both "pic" and "srcUrl".
                Router.build("/app/printview").withString("pic", filePath).withString("srcUrl", filePath).navigation();
            }

            @Override
            public void onFail(int code, String msg) {
                dismissProgress();
                ToastUtils.showShort("生成预览图失败");
            }
        });
    }

    private SparseArray<Bitmap> getPriviewBitmap() {
        // Handles are cleared before capture so selection borders and icons do not appear in the
        // printed bitmap.
        stickerView.clearHandlingSticker();
        int height = getCanvasHeight();
        Bitmap bitmap = CoreUtil.BitmapUtil.getViewBitmap(layoutContent);
        if (ObjectUtils.isNotEmpty(bitmap)) {
            SparseArray<Bitmap> arrayMap = new SparseArray<>();
            // The bitmap is keyed by the lowest sticker bottom, though savePreviewBitmap reads
            // only valueAt(0) and ignores the key.
            arrayMap.put(height, bitmap);
            return arrayMap;
        }
        ToastUtils.showShort("生成预览图失败");
        return null;
    }


    /**
     * 获取画布高度，不小于0
     */
    private int getCanvasHeight() {
        // A negative bottom bound, such as when no sticker is present, is clamped to 0.
        int maxStickerHeigth = stickerView.maxStickerBotomBound();
        return Math.max(maxStickerHeigth, 0);
    }

    /**
     * 保存显示图
     */
    private Observable<String> savePreviewBitmap(SparseArray<Bitmap> bitmap) {
        // Saving runs on the io scheduler and the result is delivered on the main thread via
        // io_main.
        return Observable.just(bitmap).map((maps) -> {
            if (ObjectUtils.isNotEmpty(maps)) {
                Bitmap bm = maps.valueAt(0);
                GPUImage mGPUImage = new GPUImage(PicPrintActivity.this);
                GPUImageContrastFilter filter = new GPUImageContrastFilter(1.5f);
                mGPUImage.setFilter(filter);
                // The bitmap is recycled only after saveBitmap has returned the saved file path.
                String path = CoreUtil.saveBitmap(bm);
                bm.recycle();
                return path;
            }
            return null;
        }).compose(RxSchedulersHelper.io_main());
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed picks leave the canvas untouched.
        if (RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            // Picker (98) and crop (99) results share one path: the first returned picture
            // replaces the current sticker and becomes its own origin.
            case 98:
            case 99:
                ArrayList<String> result = intent.getStringArrayListExtra("pics");
                replaceSticker(result.get(0),result.get(0));
                break;
            default:
                break;
        }
    }


    @Override
    public void styleChanged(boolean bold, boolean italic, boolean underline, boolean strikethru) {
        // Style, alignment and size changes from FontsDialog act only on TXTSticker; with any
        // other sticker selected they are ignored.
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker instanceof TXTSticker) {
            TXTSticker txtSticker = (TXTSticker) sticker;
            txtSticker.setTextBold(bold);
            txtSticker.setTextItalic(italic);
            txtSticker.setTextUnderLine(underline);
            txtSticker.setTextStrikeThru(strikethru);
            txtSticker.handleResizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void gravityChanged(int gravity) {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker instanceof TXTSticker) {
            TXTSticker txtSticker = (TXTSticker) sticker;
            txtSticker.setTextAlign(gravity);
            txtSticker.handleResizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void textSizeChanged(int size) {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker instanceof TXTSticker) {
            TXTSticker txtSticker = (TXTSticker) sticker;
            // The dialog reports sp, which is converted to pixels here; at a scaled density of 2,
            // size 16 becomes 32 px.
            txtSticker.setTextSize(SizeUtils.sp2px(size));
            txtSticker.handleResizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void textChanged(String text) {
        updateTxtSticker(text);
    }


    @Subscribe(
            thread = EventThread.MAIN_THREAD,
            tags = {
                    @Tag("NOTE_EDIT_TYPEFACE_CHANGE")}
    )
    public void changeFont(String fontFilePath) {
        // Runs on the main thread through RxBus; only a selected TXTSticker changes its font.
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker instanceof TXTSticker) {
            // The entry "默认字体" stands for the default font and is mapped to null, which the
            // sticker takes as no font file.
            if (fontFilePath.equals(TxtTypefaceAdapter.DEFAULT_FONTNAME)) {
                fontFilePath = null;
            }
            TXTSticker txtSticker = (TXTSticker) sticker;
            // Only the file name of the chosen font is kept and joined to the app's fonts folder.
            txtSticker.setFontPath(fontFilePath == null ? null : AppConstants.PATH.FONTS + FileUtils.getFileName(fontFilePath));
            txtSticker.handleResizeText();
            stickerView.invalidate();
        }
    }


    private void cropImage() {
    }


}
