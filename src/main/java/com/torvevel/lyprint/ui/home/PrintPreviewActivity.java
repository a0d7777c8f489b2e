/*
 * Shows a paged preview of content handed over in the launching intent's extras and prints it,
 * page by page, to a connected printer device. The content can be a web page, a list of images, a
 * document file or a single image, and init picks one of them. A web page is loaded into the
 * WebView; when the "PAGE_LOAD_FINISH" bus event arrives it is rendered to a temporary PDF, which
 * initPdf shows through CustomPDFAdapter. Image lists are shown as zoomable views through initPics
 * and BaseViewPagerAdapter. The print button first starts a history save, then prints startPage
 * through endPage for mCount copies: each page is converted on a worker thread, and the next page
 * is triggered from the send callback. The static isCanclePrint flag is set by the status dialog's
 * cancel action and checked at every stage to stop that chain.
 */
package com.torvevel.lyprint.ui.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.core.base.BaseViewPagerAdapter;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxSchedulersHelper;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.core.widget.TitleBar;
import com.core.widget.imageloader.CoreImageLoader;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.JsonObject;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.TestActivity;
import com.torvevel.lyprint.ui.home.adapter.CustomPDFAdapter;
import com.torvevel.lyprint.ui.home.bean.PrintHostoryBean;
import com.torvevel.lyprint.utils.CommonUtils;
import com.torvevel.lyprint.utils.PrinterDeviceUtil;
import com.torvevel.lyprint.utils.WebUtils;
import com.torvevel.lyprint.utils.WordUtil;
import com.torvevel.lyprint.utils.print.PrinterUtil;
import com.torvevel.lyprint.widget.PageRangeSelectDialog;
import com.torvevel.lyprint.widget.PrintSettingDialog;
import com.torvevel.lyprint.widget.StatusDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

//预览
@Route(path = "/app/printview")
public class PrintPreviewActivity extends CoreActivity implements View.OnClickListener {
    private CardView cardview;
    private TitleBar titleBar;
    private ViewPager viewpager;
    private TextView textCurrentPage;
    private ImageButton btnPrevious;
    private ImageButton btnNext;
    private TextView textPrintSetting;
    private View btnPrint;
    private WebView webview;
    private TextView textPrintDesc, textPrintRange, textRangeDesc;

    /**
     * Route path of the launching screen. "/app/docprintdetail" hides the range controls, and
     * "/app/main" with an image list makes the history record list every page image.
     */
    private String from;
    private String filePath;
    private PrintSettingDialog printSettingDialog;
    /**
     * Number of copies, set by the print settings dialog. printBitmap also uses it to work out
     * which copy it is on, since count counts down from this value.
     */
    int mCount = 1;
    /**
     * "PIC" selects Floyd greyscale dithering for printing; any other value uses the
     * black-and-white conversion.
     */
    String mModel = "PIC";
    /**
     * setDeviceDensity maps this to a device level: LIGHT becomes 2, MIDDLE becomes 6, and
     * anything else becomes 9.
     */
    private String mDensity = "MIDDLE";
    private StatusDialog mStatusDialog;
    /**
     * Zero-based print range. initPdf and initPics set endPage to the page count, one past the
     * last index, while the range dialog sets it to an inclusive last index. print stops at
     * whichever comes first, page > endPage or page >= count, so both forms cover the right pages.
     */
    private int startPage, endPage;
    private String url, pic;
    /**
     * Source recorded in print history. A local path is replaced by the uploaded URL. It is set to
     * null after a successful save, so later print presses skip saving.
     */
    private String srcUrl;
    /**
     * Bounds passed to getInitImageScale when sizing each zoomable page.
     */
    private int imgWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(24);
    private int imgHeight = ScreenUtils.getScreenHeight() - SizeUtils.dp2px(135);
    /**
     * Rotation flag. It comes from the "roate" extra or from a "?roate=1" suffix on the pic path,
     * is passed to cropA4Bitmap and is appended to the history data URL.
     */
    boolean roate = false;
    /**
     * Paths or URLs of the page images shown by the image adapter. init overwrites it with the
     * "pics" extra, which may be absent.
     */
    ArrayList<String> pics = new ArrayList<>();
    /**
     * Extensions recorded as document history entries (type 1); every other extension is type 0.
     */
    static final List<String> filterExt = Arrays.asList("doc", "docx", "pdf", "txt");
    /**
     * Stops a second history save from starting while one is in flight. Each save callback clears
     * it.
     */
    private boolean saving = false;
    /**
     * Reused across saveToHistory calls, so the size and title set before an upload are still
     * present when the call repeats with the uploaded URL.
     */
    private PrintHostoryBean printHostoryBean = new PrintHostoryBean();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops bus events from reaching this activity after it is destroyed.
        RxBus.unregister(this);
        hideStatusDialog();
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        RxBus.register(this);
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is loaded and the preview stays empty.
        if (ObjectUtils.isEmpty(bundle)) return;
        from = bundle.getString("from", "");
        srcUrl = bundle.getString("srcUrl", "");
        url = bundle.getString("url");
        pic = bundle.getString("pic");
        pics = bundle.getStringArrayList("pics");
        filePath = bundle.getString("filePath");
        roate = bundle.getBoolean("roate", false);
        // Documents opened from the document detail screen print without a selectable range, so
        // the range views are hidden.
        if ("/app/docprintdetail".equals(from)) {
            findViewById(R.id.view_center).setVisibility(View.GONE);
            textRangeDesc.setVisibility(View.GONE);
            textPrintRange.setVisibility(View.GONE);
        }
        // Only the first non-empty source is used, in this order: url, pics, filePath, pic.
        if (ObjectUtils.isNotEmpty(url)) {
            String column = bundle.getString("column");
            String key = bundle.getString("key");
            String range = bundle.getString("range");
            // The column, key and range extras are appended as query parameters without encoding.
            url = url + "?column=" + column + "&key=" + key + "&range=" + range;
            initWeb();
        } else if (ObjectUtils.isNotEmpty(pics)) {
            // If the files do not exist, init returns and the preview stays empty.
            if (!CommonUtils.isFileExists(pics)) return;
            initPics();
        } else if (ObjectUtils.isNotEmpty(filePath)) {
            if (!CommonUtils.isFileExists(filePath)) return;
            initPdf();
        } else if (ObjectUtils.isNotEmpty(pic)) {
            if (!CommonUtils.isFileExists(pic)) return;
            // This is the suffix saveToHistory appends to the data URL, so reopening a rotated
            // history entry restores the rotation.
            if (pic.contains("?roate=1")) roate = true;
            pic2pics();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_print_preview;
    }

    @Override
    public void initView() {
        super.initView();
        cardview = findViewById(R.id.cardview);
        titleBar = findViewById(R.id.title_bar);
        viewpager = findViewById(R.id.viewpager);
        textCurrentPage = findViewById(R.id.text_current_page);
        btnPrevious = findViewById(R.id.btn_previous);
        btnNext = findViewById(R.id.btn_next);
        textPrintSetting = findViewById(R.id.text_print_setting);
        btnPrint = findViewById(R.id.btn_print);
        textPrintDesc = findViewById(R.id.text_print_desc);
        webview = findViewById(R.id.webview);
        textPrintRange = findViewById(R.id.text_print_range);
        textRangeDesc = findViewById(R.id.text_range_desc);
        WebUtils.initWebview(webview);

        // The pager height follows A4 proportions from the content width (screen width minus
        // 24dp), and the card is 30dp taller to leave room around it.
        int height = (int) ((ScreenUtils.getScreenWidth() - SizeUtils.dp2px(24)) * CommonUtils.A4_RATIO);
        viewpager.getLayoutParams().height = height;
        cardview.getLayoutParams().height = height + SizeUtils.dp2px(30);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Clicks on these views are routed to onClick. The range description is not in this list,
        // but onClick still handles its id.
        RxViewHelper.setRxViewClicks(this, titleBar.getLeftView(), titleBar.getRightView(), btnPrevious, btnNext, textPrintSetting, btnPrint,
                textPrintDesc, textPrintRange);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The page indicator is one-based, so position 0 of 5 reads "1/5".
                textCurrentPage.setText(position + 1 + "/" + viewpager.getAdapter().getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                ActivityUtils.startActivity(TestActivity.class);
                break;
            case R.id.btn_previous:
                previousPage();
                break;
            case R.id.btn_next:
                nextPage();
                break;
            case R.id.text_print_setting:
            case R.id.text_print_desc:
                showPrintSettingDialog();
                break;
            case R.id.btn_print:
                // Clearing the static cancel flag here means a cancel from an earlier print does
                // not block this one. saveToHistory runs asynchronously and does not hold up
                // printing.
                isCanclePrint = false;
                saveToHistory();
                print(mCount);
                break;
            case R.id.text_range_desc:
            case R.id.text_print_range:
                showPageSelectDialog();
                break;
            default:
                break;
        }
    }

    private PageRangeSelectDialog pageRangeSelectDialog;

    private void showPageSelectDialog() {
        // The dialog is created once with the page count at that moment. Later adapter changes are
        // not passed to it.
        if (ObjectUtils.isEmpty(pageRangeSelectDialog)) {
            pageRangeSelectDialog = new PageRangeSelectDialog(this);
            pageRangeSelectDialog.initPage(0, (getMaxPage() - 1), getMaxPage(), new PageRangeSelectDialog.OnPageSelectListener() {
                @Override
                public void onSelect(int min, int max) {
                    // Indices arrive zero-based and inclusive, and the label shows them one-based:
                    // min 1 and max 3 display as pages 2 to 4.
                    startPage = min;
                    endPage = max;
                    textRangeDesc.setText(String.format(getString(R.string.page_range_desc), (startPage + 1), (endPage + 1)));
                }
            });
        }
        pageRangeSelectDialog.show();
    }

    private void saveToHistory() {
        // A history record is only saved while a printer device is connected.
        if (!CommonUtils.toDeviceConnect(false)) return;
        if (ObjectUtils.isEmpty(srcUrl) || saving) return;
        saving = true;
        String fileExtension = FileUtils.getFileExtension(srcUrl).toLowerCase();
        // For example, "report.PDF" gives the extension "pdf" and so type 1, while "photo.jpg"
        // gives type 0. subType marks a remote http source with 1.
        int type = filterExt.contains(fileExtension) ? 1 : 0;
        int subType = srcUrl.startsWith("http") ? 1 : 0;
        // A local source is uploaded first. On success srcUrl becomes the returned URL and the
        // method calls itself again, this time taking the http branch to save the record. saving
        // must be cleared before that call, or the guard above would return.
        if (subType == 0) {
            printHostoryBean.setSize(FileUtils.getFileLength(srcUrl));
            printHostoryBean.setTitle(FileUtils.getFileName(srcUrl));
            AppApiService.uploadFile(srcUrl).subscribe(new ResponseSubscriber<CoreResponse<JsonObject>>() {
                @Override
                public void onSuccess(CoreResponse<JsonObject> response) {
                    saving = false;
                    if (ObjectUtils.isNotEmpty(response) && response.isSuccess()) {
                        srcUrl = response.getData().get("url").getAsString();
                        saveToHistory();
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    saving = false;
                }
            });
            return;
        }
        // The title from the local file name, set before the upload, is kept rather than replaced
        // by the uploaded URL's name.
        if (ObjectUtils.isEmpty(printHostoryBean.getTitle()))
            printHostoryBean.setTitle(FileUtils.getFileName(srcUrl));
        printHostoryBean.setFileType(fileExtension);
        printHostoryBean.setType(type);
        // Non-document entries always get subType 1, whatever their source.
        if (type == 0) printHostoryBean.setSubType(1);
        else printHostoryBean.setSubType(subType);

        List<String> list = new ArrayList<>();
        // From the main screen with an image list, every page image goes into the record and
        // subType is forced to 0. Otherwise the single source URL is listed.
        if ("/app/main".equals(from) && ObjectUtils.isNotEmpty(pics)) {
            list.addAll(pics);
            printHostoryBean.setSubType(0);
        } else {
            list.add(srcUrl);
        }

        // The "?roate=1" suffix is what init looks for on the "pic" extra to restore rotation when
        // the entry is reopened. srcUrl itself stays bare, so a retry after a failed save reads
        // the same extension.
        String dataUrl = srcUrl;
        if (ObjectUtils.isNotEmpty(srcUrl) && roate) dataUrl += "?roate=1";
        printHostoryBean.setDataUrl(dataUrl);
        printHostoryBean.setFileUrls(list);
        AppApiService.savePrintHistory(printHostoryBean).subscribe(new ResponseSubscriber<CoreResponse>() {
            @Override
            public void onSuccess(CoreResponse response) {
                saving = false;
                if (response.isSuccess()) {
                    // Clearing srcUrl makes the next print press skip saving. A failed save leaves
                    // it set, so the next press tries again.
                    srcUrl = null;
                }
            }

            @Override
            public void onFail(int code, String msg) {
                saving = false;
            }
        });
    }

    /**
     * Reprocesses every page image in the current print mode and rebuilds the pager from the saved
     * results. With no image list, it converts the document at filePath instead.
     */
    private void filter() {
        if (ObjectUtils.isNotEmpty(pics)) {
            // Conversions can finish in any order, so results are collected by index. For three
            // images finishing as 2, 0, 1, the rebuild runs only after the third result, with each
            // path put back at its own index.
            Map<Integer, String> newPicMap = new HashMap<>();
            for (int i = 0; i < pics.size(); i++) {
                Object model = pics.get(i);
                final int finalI = i;
                CoreImageLoader.glide().asBitmap().load(model).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Observable.create((ObservableOnSubscribe<Map<Integer, String>>) emitter -> {
                            // The conversion and file save happen inside the observable composed
                            // with io_main. The resulting path is emitted keyed by the image's
                            // index.
                            Bitmap bitmap = mModel.equals("PIC") ? CoreUtil.BitmapUtil.convertGreyImgByFloyd(CommonUtils.scaleA4Bitmap(resource)) : CoreUtil.BitmapUtil.convertToBMW(CommonUtils.scaleA4Bitmap(resource));
                            Map<Integer, String> picMap = new HashMap<>();
                            picMap.put(finalI, CoreUtil.saveBitmap(bitmap));
                            emitter.onNext(picMap);
                            emitter.onComplete();
                        }).compose(RxSchedulersHelper.io_main()).subscribe(new ResponseSubscriber<Map<Integer, String>>() {
                            @Override
                            public void onSuccess(Map<Integer, String> response) {
                                if (ObjectUtils.isNotEmpty(response)) {
                                    int index = (int) response.keySet().toArray()[0];
                                    newPicMap.put(index, response.get(index));

                                    if (newPicMap.size() == pics.size()) {
                                        for (int i = 0, size = newPicMap.size(); i < size; i++) {
                                            pics.set(i, newPicMap.get(i));
                                        }
                                        initPics();
                                    }
                                }
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                // A failed page only dismisses progress and shows a toast. The
                                // other pages' results stay in the map, and the pager is not
                                // rebuilt.
                                dismissProgress();
                                ToastUtils.showShort("图片生成失败");
                            }
                        });
                    }
                });
            }
        } else {
            pdf2Pics(filePath);
        }
    }

    private void initWeb() {
        // The progress indicator stays up until html2Pdf fails or the PDF has been shown by
        // initPdf or initPics.
        showProgress("");
        // A non-http url is treated as a route inside the bundled asset page and loaded as its
        // hash fragment.
        if (!url.startsWith("http")) url = "file:///android_asset/index.html#" + url;
        webview.loadUrl(url);
    }

    boolean isloading = false;

    private void html2Pdf() {
        // Repeated page-load events would otherwise start parallel PDF renders of the same page.
        if (isloading) return;
        isloading = true;
        // A random file name in the temp folder keeps each render from overwriting an earlier one.
        String pdfFile = new File(AppConstants.PATH.TEMP, UUID.randomUUID().toString() + ".pdf").getAbsolutePath();
        WebUtils.printPDFFile(pdfFile, webview, new WebUtils.OnLoadPdfListener() {
            @Override
            public void onSuccess() {
                isloading = false;
                filePath = pdfFile;
                // The generated PDF becomes both the previewed file and the source recorded in
                // history.
                srcUrl = filePath;
                initPdf();
            }

            @Override
            public void onFail() {
                isloading = false;
                dismissProgress();
            }
        });
    }

    /**
     * Renders every PDF page to an image file and switches to the image adapter. checkLast is
     * false, so a blank last page is kept.
     */
    private void pdf2pics() {
        CustomPDFAdapter adapter = (CustomPDFAdapter) viewpager.getAdapter();
        if (ObjectUtils.isEmpty(adapter)) return;
        pics = new ArrayList<>();
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            Bitmap bitmap = adapter.getBitmap(i);
            pics.add(CoreUtil.saveBitmap(bitmap));
        }
        initPics(false);
    }

    private void pic2pics() {
        showProgress("");
        // Glide decodes the single picture. The observable composed with io_main then passes it to
        // cropA4Bitmap with the rotation flag, which returns the list of page image paths.
        CoreImageLoader.glide().asBitmap().load(pic).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                Observable.create((ObservableOnSubscribe<ArrayList<String>>) emitter -> {
                    emitter.onNext(CommonUtils.cropA4Bitmap(resource, roate));
                    emitter.onComplete();
                }).compose(RxSchedulersHelper.io_main()).subscribe(new ResponseSubscriber<ArrayList<String>>() {
                    @Override
                    public void onSuccess(ArrayList<String> response) {
                        dismissProgress();
                        if (ObjectUtils.isNotEmpty(response)) {
                            pics = response;
                            initPics();
                        } else {
                            ToastUtils.showShort("图片生成失败");
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        dismissProgress();
                        ToastUtils.showShort("图片生成失败");
                    }
                });
            }
        });
    }

    private void pdf2Pics(String fileUrl) {
        Observable.create((ObservableOnSubscribe<ArrayList<String>>) emitter -> {
            // The document is converted into a list of page image paths. An empty result is
            // reported with a toast instead of replacing the preview.
            emitter.onNext(WordUtil.pdfToBitmap(fileUrl, 0, -1));
            emitter.onComplete();
        }).compose(RxSchedulersHelper.io_main()).subscribe(new ResponseSubscriber<ArrayList<String>>() {
            @Override
            public void onSuccess(ArrayList<String> response) {
                dismissProgress();
                if (ObjectUtils.isNotEmpty(response)) {
                    pics = response;
                    initPics();
                } else {
                    ToastUtils.showShort("图片生成失败");
                }
            }

            @Override
            public void onFail(int code, String msg) {
                dismissProgress();
                ToastUtils.showShort("图片生成失败");
            }
        });
    }

    private void initPdf() {
        CustomPDFAdapter adapter = new CustomPDFAdapter(this, filePath);
        // A document of two or more pages whose last rendered page has no content is shown without
        // that page. For example, four pages with a blank last one become three saved images in
        // the image adapter. The check is skipped for a single page, so a blank one-page document
        // is still shown.
        if (ObjectUtils.isNotEmpty(filePath) && adapter.getCount() > 1) {
            Bitmap lastBitmap = adapter.getBitmap(adapter.getCount() - 1);
            if (!CommonUtils.isPictureHasContent(lastBitmap)) {
                pics = new ArrayList<>();
                int count = adapter.getCount() - 1;
                for (int i = 0; i < count; i++) {
                    Bitmap bitmap = adapter.getBitmap(i);
                    pics.add(CoreUtil.saveBitmap(bitmap));
                }
                // checkLast is false because the blank page has already been left out.
                initPics(false);
                return;
            }
        }
        dismissProgress();
        viewpager.setAdapter(adapter);
        viewpager.setCurrentItem(0);
        textCurrentPage.setText("1/" + adapter.getCount());
        startPage = 0;
        // endPage is the page count, one past the last index, so an untouched range prints every
        // page. The label shows 1 to count.
        endPage = getMaxPage();
        textRangeDesc.setText(String.format(getString(R.string.page_range_desc), (startPage + 1), getMaxPage()));
    }

    final void initPics() {
        initPics(true);
    }

    /**
     * With checkLast, a blank last image is removed, but only when there are at least two, so a
     * lone blank page is still shown.
     */
    private void initPics(boolean checkLast) {
        List<View> views = new ArrayList<>();
        if (checkLast && ObjectUtils.isNotEmpty(pics) && pics.size() > 1) {
            Bitmap lastBitmap = BitmapFactory.decodeFile(pics.get(pics.size() - 1));
            if (!CommonUtils.isPictureHasContent(lastBitmap)) pics.remove(pics.size() - 1);
        }
        dismissProgress();
        for (String pic : pics) {
            views.add(getScaleImage(pic));
        }
        // With no images, progress is dismissed but the previous adapter and range are left
        // unchanged.
        if (ObjectUtils.isEmpty(views)) return;
        if (views.size() == 1) {
            btnNext.setVisibility(View.GONE);
            btnPrevious.setVisibility(View.GONE);
        }
        // For a single page produced from the pic extra, history records the original picture
        // instead of the generated page file.
        if (ObjectUtils.isNotEmpty(srcUrl) && ObjectUtils.isNotEmpty(pic) && pics.size() == 1) {
            srcUrl = pic;
        }
        BaseViewPagerAdapter adapter = new BaseViewPagerAdapter(views);
        viewpager.setAdapter(adapter);
        textCurrentPage.setText("1/" + adapter.getCount());
        startPage = 0;
        endPage = getMaxPage();
        textRangeDesc.setText(String.format(getString(R.string.page_range_desc), (startPage + 1), getMaxPage()));
    }

    /**
     * Builds a zoomable page view that is returned at once; Glide fills it in after it resolves
     * the source to a file.
     */
    private View getScaleImage(String url) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(this);
        imageView.setLayoutParams(params);
        imageView.setQuickScaleEnabled(true);
        Object model = url;
        // Local paths are wrapped as File so Glide loads them from disk; http strings are loaded
        // as URLs.
        if (!url.startsWith("http")) model = new File(url);
        CoreImageLoader.glide().asFile().load(model).into(new SimpleTarget<File>() {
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
                String absolutePath = resource.getAbsolutePath();
                float initImageScale = CoreUtil.getInitImageScale(absolutePath, imgWidth, imgHeight);
                // The largest zoom is the fit scale for imgWidth by imgHeight plus 2, so the user
                // can zoom past the fitted size.
                imageView.setMaxScale(initImageScale + 2);
                imageView.setImage(ImageSource.uri(absolutePath));
            }
        });
        return imageView;
    }

    private void previousPage() {
        turnPage(false);
    }

    private void nextPage() {
        turnPage(true);
    }

    private void turnPage(boolean next) {
        int currentItem = viewpager.getCurrentItem();
        if (next) currentItem++;
        else currentItem--;
        // For example, with 3 pages the last index is 2: pressing next on index 2 tries 3 and
        // shows the last-page toast instead of moving.
        int maxPage = getMaxPage() - 1;
        if (currentItem < 0 || currentItem > maxPage) {
            ToastUtils.showShort(next ? "已经是最后一页" : "已经是第一页");
        } else viewpager.setCurrentItem(currentItem);
    }

    private int getMaxPage() {
        PagerAdapter adapter = viewpager.getAdapter();
        // With no adapter the count is 0, which turnPage treats as having no valid index.
        if (ObjectUtils.isEmpty(adapter)) return 0;
        else return adapter.getCount();
    }

    private void showPrintSettingDialog() {
        if (ObjectUtils.isEmpty(printSettingDialog)) {
            printSettingDialog = new PrintSettingDialog(this);
            // Count, mode and density are stored for the next print. The summary reads model label
            // / density label / count followed by 份.
            printSettingDialog.setOnResultListener((count, model, density) -> {
                mCount = count;
                mModel = model;
                mDensity = density;
                textPrintDesc.setText(PrintSettingDialog.MODEL_DENSITY_MAP.get(model) + "/" + PrintSettingDialog.MODEL_DENSITY_MAP.get(density) + "/" + count + "份");
            });
        }
        printSettingDialog.show();
    }

    private void print(int count) {
        if (!CommonUtils.toDeviceConnect(true)) return;
        // The copy countdown from print(page, count) ends here: print(0) stops without printing.
        if (count < 1) return;
        if (isCanclePrint) return;
        if (ObjectUtils.isEmpty(viewpager.getAdapter())) return;
        // The density command is sent before each copy's first page, because every copy passes
        // through here.
        setDeviceDensity();
        print(startPage, count);
    }

    private void setDeviceDensity() {
        // Unknown values fall through to the darkest level, 9.
        int density = "LIGHT".equals(mDensity) ? 2 : "MIDDLE".equals(mDensity) ? 6 : 9;
        PrinterDeviceUtil.getInstance().sendData(PrinterUtil.setFontDensity(density, false).get(0));
    }

    /**
     * Prints one page and schedules the next through printBitmap's send callback, so pages of a
     * copy go out one at a time. When page passes the range end or the adapter's last page, the
     * copy is done and print(count - 1)
     * restarts from the range-start field with one copy fewer. With mCount 2, a range start of 0
     * and 3 pages, pages 0, 1, 2 print with count 2, then 0, 1, 2 with count 1, and print(0) then
     * stops.
     */
    final void print(int page, int count) {
        if (isCanclePrint) return;
        // page > endPage covers a range chosen in the dialog, and page >= count covers the default
        // range, where endPage equals the count.
        boolean beyond = page >= viewpager.getAdapter().getCount() || page > endPage;
        if (page < 0 || beyond) {
            // all pages of this copy are done, continue with the next copy
            dismissProgress();
            print(count - 1);
            return;
        }
        PagerAdapter adapter = viewpager.getAdapter();
        // PDF pages are rendered synchronously from the adapter, while image pages are loaded from
        // their files by Glide before printing.
        if (adapter instanceof CustomPDFAdapter) {
            Bitmap bitmap = ((CustomPDFAdapter) adapter).getBitmap(page);
            printBitmap(page, count, bitmap);
        }
        if (adapter instanceof BaseViewPagerAdapter) {
            if (page > -1 && page < pics.size())
                CoreImageLoader.glide().asBitmap().load(pics.get(page)).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        printBitmap(page, count, resource);
                    }
                });
        }
    }

    private void printBitmap(int page, int count, Bitmap bitmap) {
        if (isCanclePrint) return;
        if (ObjectUtils.isEmpty(bitmap) || count < 1) return;
        // The copy number is mCount - count + 1: with mCount 3 and count 2 the message names the
        // second copy.
        if (mCount > 1) showStatusDialog("正在处理第" + (mCount - count + 1) + "份第" + (page + 1) + "张图片");
        else showStatusDialog("正在处理第" + (page + 1) + "张图片");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isCanclePrint) return;
                long startTime = System.currentTimeMillis();
                Bitmap pic = mModel.equals("PIC") ? CoreUtil.BitmapUtil.convertGreyImgByFloyd(CommonUtils.scaleA4Bitmap(bitmap)) : CoreUtil.BitmapUtil.convertToBMW(CommonUtils.scaleA4Bitmap(bitmap));
                LogUtils.e("图片处理", (System.currentTimeMillis() - startTime) + "ms");
                // The converted bitmap is packed into byte chunks that sendData transmits as one
                // page.
                List<byte[]> datas = PrinterUtil.printPic(pic);
                LogUtils.e("数据封包完成，耗时", (System.currentTimeMillis() - startTime) + "ms,分片：" + datas.size());
                if (isCanclePrint) return;
                PrintPreviewActivity printPreviewActivity = PrintPreviewActivity.this;
                printPreviewActivity.runOnUiThread(() -> {
                    if (mCount > 1) {
                        int copy = mCount - count + 1;
                        showStatusDialog("正在打印第" + copy + "份第" + (page + 1) + "张");
                    } else showStatusDialog("正在打印第" + (page + 1) + "张");
                });
                if (isCanclePrint) return;
                // The next page is requested only from this callback, so pages never overlap on
                // the device.
                PrinterDeviceUtil.getInstance().sendData(datas, new PrinterDeviceUtil.OnSendCallback() {
                    @Override
                    public void callback(boolean success) {
                        printPreviewActivity.hideStatusDialog();
                        // A failed send ends the chain: the dialog is hidden, and no further page
                        // or copy is printed.
                        if (!success) return;
                        LogUtils.e("打印完成，耗时", (System.currentTimeMillis() - startTime) + "ms");
                        // print is run back on the UI thread because it reads the pager adapter
                        // and starts Glide loads.
                        printPreviewActivity.runOnUiThread(() -> print(page + 1, count));
                    }

                    @Override
                    public void onError(String msg) {
                        // An error clears both the progress indicator and the status dialog, and
                        // stops the chain.
                        printPreviewActivity.dismissProgress();
                        printPreviewActivity.hideStatusDialog();
                    }
                });
            }
        }).start();
    }

    /**
     * Static, so it is shared by every instance. It is set by the status dialog's cancel action
     * and cleared only by the print button.
     */
    public static boolean isCanclePrint = false;

    final void showStatusDialog(String msg) {
        // After a cancel, late status updates from a finishing worker do not reopen the dialog.
        if (isCanclePrint) return;
        if (ObjectUtils.isEmpty(mStatusDialog)) {
            mStatusDialog = new StatusDialog(this);
            // The cancel listener is attached once, when the dialog is first created.
            mStatusDialog.setOnCanclePrintListener(new StatusDialog.OnCanclePrintListener() {
                @Override
                public void canclePrint() {
                    isCanclePrint = true;
                }
            });
        }
        mStatusDialog.show(msg);
    }

    final void hideStatusDialog() {
        // Exceptions from dismiss are caught and printed, so onDestroy and the send callbacks
        // continue past a failed dismiss.
        try {
            if (ObjectUtils.isNotEmpty(mStatusDialog)) mStatusDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent once the WebView page has loaded. The message text is ignored, and the page is rendered
     * to a PDF for preview.
     */
    @Subscribe(tags = {@Tag("PAGE_LOAD_FINISH")})
    public void onLoadFinish(String msg) {
        html2Pdf();
    }

    /**
     * Only the progress indicator is cleared; the print state and the status dialog are left as
     * they are.
     */
    @Subscribe(tags = {@Tag("DEVICE_DISCONNECTED")})
    public void deviceDisconnected(String msg) {
        dismissProgress();
    }
}
