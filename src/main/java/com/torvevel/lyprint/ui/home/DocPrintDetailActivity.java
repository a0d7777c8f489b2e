/*
 * Shows a document as pageable page images and hands the chosen pages on for printing. The
 * intent's url is routed by loadFile: remote files are downloaded first, PDFs go straight into the
 * pager, and text files are written into a new PDF. Word files are converted online to a PDF
 * location, which is cached in SPUtils per source path; otherwise they are opened in WPS, or
 * rendered as HTML in the WebView and printed to PDF by html2Pdf. The url field is rewritten at
 * each of these stages and fed back into loadFile or readPdf. print() saves the selected pages'
 * bitmaps on an io thread and routes them to the print view.
 */
package com.torvevel.lyprint.ui.home;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.base.CoreActivity;
import com.core.http.OnDownloadListener;
import com.core.http.ResponseSubscriber;
import com.core.http.RxHttpClient;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxSchedulersHelper;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.core.widget.TitleBar;
import com.google.gson.JsonObject;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.home.adapter.CustomPDFAdapter;
import com.torvevel.lyprint.utils.CommonUtils;
import com.torvevel.lyprint.utils.PdfItextUtil;
import com.torvevel.lyprint.utils.WebUtils;
import com.torvevel.lyprint.utils.WordUtil;
import com.torvevel.lyprint.widget.BaseFragmentDialog;
import com.torvevel.lyprint.widget.CustomWebview;
import com.torvevel.lyprint.widget.PageRangeSelectDialog;
import com.router.Router;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * print() names this same path as "from" when it opens the print view.
 */
@Route(path = "/app/docprintdetail")
public class DocPrintDetailActivity extends CoreActivity implements View.OnClickListener {
    private TitleBar titleBar;
    /**
     * Location of the file currently being worked on. Download, copy, online conversion,
     * text-to-PDF and html2Pdf each replace it before loading continues.
     */
    private String url;
    /**
     * Document location forwarded unchanged to the print view. It is replaced only when a content
     * URI from another app's provider is copied into the cache.
     */
    private String srcUrl;
    /**
     * Built on first use in showPageSelectDialog, so its page bounds are those of the document
     * shown at that moment.
     */
    private PageRangeSelectDialog pageRangeSelectDialog;
    private PDFViewPager pdfView;
    /**
     * wordToHtmlLocal casts this to CustomWebview, so the layout must supply that type.
     */
    WebView webView;
    private TextView textCurrentPage;
    private View viewLoading;
    private RadioGroup radioGroupPrintArea;
    private SeekBar seekbarTextsize;
    private View btnPrevious;
    private View btnNext;
    private View layoutTextsize;
    /**
     * Debounces text-size changes from the seek bar and spaces out the zoom and re-render steps.
     */
    Handler handler = new Handler();
    /**
     * startPage and endPage form a zero-based inclusive range. It is set by the page dialog, or by
     * print() according to the chosen radio button.
     */
    private int startPage;
    private int endPage;
    private RadioButton btnSelectPage;
    /**
     * True while html2Pdf is writing the WebView to PDF. It blocks a second render and blocks
     * printing.
     */
    private boolean isLoading = false;

    @Override
    protected void initView() {
        super.initView();
        // Without a login the screen sends the user to the splash screen and returns before any
        // view is bound, so the view fields stay null.
        if (!CoreUtil.isLogin()) {
            Router.navigation("/app/splash");
            finish();
            return;
        }
        titleBar = findViewById(R.id.title_bar);
        pdfView = findViewById(R.id.pdfview);
        webView = findViewById(R.id.webview);
        textCurrentPage = findViewById(R.id.text_current_page);
        viewLoading = findViewById(R.id.view_loading);
        radioGroupPrintArea = findViewById(R.id.radio_group_print_area);
        seekbarTextsize = findViewById(R.id.seekbar_textsize);
        btnPrevious = findViewById(R.id.btn_previous);
        btnNext = findViewById(R.id.btn_next);
        layoutTextsize = findViewById(R.id.layout_textsize);
        btnSelectPage = findViewById(R.id.btn_select_page);
        // initWebview returns the configured view, which replaces the bound reference.
        webView = WebUtils.initWebview(webView);
    }

    @Override
    protected void setListener() {
        super.setListener();

        // Taps on these views reach onClick through RxViewHelper.
        RxViewHelper.setRxViewClicks(this, titleBar.getLeftView(), titleBar.getRightView(),
                btnPrevious, btnNext, btnSelectPage);
        pdfView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Shows the page one-based against the total, e.g. position 2 in a 5-page adapter
                // shows 3 and 5.
                textCurrentPage.setText(String.format(getString(R.string.page_hint), position + 1, pdfView.getAdapter().getCount()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        seekbarTextsize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count. Removing pending callbacks means rapid movement ends in a
                // single run 100 ms after the last change.
                if (fromUser) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> {
                        // If max were 100, progress 50 gives 50*100/5000 = 1.0, so the text zoom
                        // becomes 100. Progress 100 gives 2.0, so the zoom becomes 200.
                        float textZoom = progress * 100f / (seekBar.getMax() * 50);
                        webView.getSettings().setTextZoom((int) (textZoom * 100.0f));
                        // The second delay lets the WebView reflow at the new zoom before it is
                        // printed to a fresh PDF and reloaded into the pager.
                        handler.postDelayed(() -> {
                            showLoading(true);
                            html2Pdf();
                        }, 100);
                    }, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded and the screen stays empty.
        if (ObjectUtils.isEmpty(extras)) {
            return;
        }
        url = extras.getString("url");
        srcUrl = extras.getString("srcUrl", "");
        Uri uri = Uri.parse(url);
        String uriHost = uri.getAuthority();
        String providerAuthority = getPackageName() + ".fileprovider";
        // Web URLs, bare paths without an authority, and this app's own FileProvider URIs can be
        // read in place. Any other authority takes the copy branch.
        if (url.startsWith("http") || ObjectUtils.isEmpty(uriHost) || uriHost.equals(providerAuthority)) {
            loadFile();
        } else {
            // Files shared by other apps' providers are copied into the cache first
            CommonUtils.copyFileToCache(this, uri).subscribe(new ResponseSubscriber<String>() {
                @Override
                public void onSuccess(String filePath) {
                    // Both url and srcUrl switch to the cached copy, so the print view receives a
                    // local path.
                    File file = new File(filePath);
                    url = file.getAbsolutePath();
                    srcUrl = file.getAbsolutePath();
                    loadFile();
                }

                @Override
                public void onFail(int code, String message) {

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                print();
                break;
            case R.id.btn_previous:
                previousPage();
                break;
            case R.id.btn_next:
                nextPage();
                break;
            case R.id.btn_select_page:
                showPageSelectDialog();
                break;
            default:
                break;
        }
    }

    private void showPageSelectDialog() {
        // The callback stores the zero-based range and labels it one-based. For example, pages 0
        // to 2 appear as the custom-page text followed by 1-3.
        if (ObjectUtils.isEmpty(pageRangeSelectDialog)) {
            pageRangeSelectDialog = new PageRangeSelectDialog(this);
            pageRangeSelectDialog.initPage(0, getMaxPage() - 1, getMaxPage(), (startPage, endPage) -> {
                this.startPage = startPage;
                this.endPage = endPage;
                btnSelectPage.setText(getString(R.string.custom_page) + (this.startPage + 1) + "-" + (this.endPage + 1));
            });
        }
        pageRangeSelectDialog.show();
    }

    private void previousPage() {
        turnPage(false);
    }

    private void nextPage() {
        turnPage(true);
    }

    /**
     * Moves one page within 0 to count-1. A move past either end shows the last-page or first-page
     * toast instead; with no pages every move toasts.
     */
    private void turnPage(boolean isNext) {
        int currentItem = pdfView.getCurrentItem();
        if (isNext) {
            currentItem++;
        } else {
            currentItem--;
        }
        int maxPage = getMaxPage() - 1;
        if (currentItem >= 0 && currentItem <= maxPage) {
            pdfView.setCurrentItem(currentItem);
        } else {
            ToastUtils.showShort(getString(isNext ? R.string.is_last_page : R.string.is_first_page));
        }
    }

    /**
     * Returns 0 while no adapter is set, which happens before the first readPdf.
     */
    private int getMaxPage() {
        PagerAdapter adapter = pdfView.getAdapter();
        if (ObjectUtils.isEmpty(adapter)) {
            return 0;
        }
        return adapter.getCount();
    }

    private void print() {
        // Printing is refused while html2Pdf runs or the loading overlay is visible.
        if (isLoading || viewLoading.getVisibility() == View.VISIBLE) {
            ToastUtils.showShort(R.string.loading);
            return;
        }
        showLoading(true);
        // "Current page" makes a one-page range and "all pages" covers the whole document. Any
        // other choice keeps the range last picked in the page dialog.
        int checkedRadioButtonId = radioGroupPrintArea.getCheckedRadioButtonId();
        if (checkedRadioButtonId == R.id.btn_current_page) {
            startPage = endPage = pdfView.getCurrentItem();
        } else if (checkedRadioButtonId == R.id.btn_all_page) {
            startPage = 0;
            endPage = getMaxPage() - 1;
        }
        // The page count and adapter are read on the main thread before the background work
        // starts. The loop saves only pages inside the range, in page order, each bitmap to its
        // own file.
        int count = getMaxPage();
        CustomPDFAdapter adapter = (CustomPDFAdapter) pdfView.getAdapter();
        Observable.<ArrayList<String>>create(e -> {
            ArrayList<String> fileList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                if (i >= startPage && i <= endPage) {
                    Bitmap bitmap = adapter.getBitmap(i);
                    fileList.add(CoreUtil.saveBitmap(bitmap));
                }
            }
            e.onNext(fileList);
            e.onComplete();
        }).compose(RxSchedulersHelper.io_main()).subscribe(new ResponseSubscriber<ArrayList<String>>() {
            @Override
            public void onSuccess(ArrayList<String> files) {
                showLoading(false);
                // An empty result shows a failure toast instead of opening the print view.
                if (ObjectUtils.isNotEmpty(files)) {
                    Router.build("/app/printview")
                            .withString("from", "/app/docprintdetail")
                            .withStringArrayList("pics", files)
                            .withString("srcUrl", srcUrl)
                            .navigation();
                } else {
                    ToastUtils.showShort("图片生成失败");
                }
            }

            @Override
            public void onFail(int code, String errorMsg) {
                showLoading(false);
            }
        });
    }

    private void loadFile() {
        if (ObjectUtils.isEmpty(url)) {
            return;
        }
        // Web URLs are downloaded first; download then re-enters loadFile with the local path.
        if (url.startsWith("http")) {
            download();
            return;
        }
        // The extension is matched with contains, so "docx" takes the Word branch. The text-size
        // bar appears only for Word, because only the WebView path can re-render at a new zoom.
        String extension = FileUtils.getFileExtension(url).toLowerCase();
        if (extension.contains("pdf")) {
            layoutTextsize.setVisibility(View.GONE);
            readPdf(url);
        } else if (extension.contains("txt")) {
            readTxt(url);
        } else if (extension.contains("doc")) {
            layoutTextsize.setVisibility(View.VISIBLE);
            readWord(url);
        } else {
            // Any other extension shows a toast naming it.
            ToastUtils.showShort("不支持" + extension);
        }
    }

    private void download() {
        showProgress("加载中...");
        RxHttpClient.download(url, AppConstants.PATH.DOWNLOAD, new OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                dismissProgress();
                // The local file is found by joining the download directory with the URL's file
                // name, then loadFile runs again on that path.
                url = AppConstants.PATH.DOWNLOAD + FileUtils.getFileName(url);
                loadFile();
            }

            @Override
            public void onDownloading(int progress) {

            }

            @Override
            public void onDownloadFailed() {
                dismissProgress();
            }
        }, true);
    }

    private void wordToPdfOnline(String filePath) {
        // SPUtils maps a source path to its converted result. A hit skips the network call and
        // goes through loadFile, which downloads web URLs.
        String spFilePath = SPUtils.getInstance().getString(filePath, "");
        if (ObjectUtils.isNotEmpty(spFilePath)) {
            url = spFilePath;
            loadFile();
            return;
        }
        AppApiService.wordToPdf(filePath).subscribe(new ResponseSubscriber<CoreResponse<JsonObject>>() {
            @Override
            public void onSuccess(CoreResponse<JsonObject> response) {
                // Both an unsuccessful response and a request failure fall back to localReadFile.
                if (response.isSuccess()) {
                    JsonObject jsonObject = response.getData();
                    url = jsonObject.get("url").getAsString();
                    SPUtils.getInstance().put(filePath, url);
                    loadFile();
                } else {
                    localReadFile(filePath);
                }
            }

            @Override
            public void onFail(int code, String message) {
                localReadFile(filePath);
            }
        });
    }

    private void readWord(String url) {
        showLoading(true);
        webView.setVisibility(View.VISIBLE);
        pdfView.setVisibility(View.GONE);
        // The online conversion is tried only when the device reports a network connection.
        if (NetworkUtils.isConnected()) {
            wordToPdfOnline(url);
        } else {
            localReadFile(url);
        }
    }

    private void localReadFile(String filePath) {
        // Without the WPS package the file is rendered locally. With it, a dialog offers to hand
        // the file to WPS and close the top activity. A send error shows a toast and falls back
        // through cancel() to local rendering.
        if (!AppUtils.isAppInstalled("cn.wps.moffice_eng")) {
            wordToHtmlLocal(filePath);
        } else {
            DocPrintActivity.showWpsDialog(filePath, new BaseFragmentDialog.Callback() {
                @Override
                public void confirm() {
                    try {
                        CommonUtils.sendFileToWps(ActivityUtils.getTopActivity(), new File(filePath));
                        ActivityUtils.getTopActivity().finish();
                    } catch (Exception e) {
                        ToastUtils.showShort("wps打开错误，请打开wps后重试");
                        cancel();
                    }

                }

                @Override
                public void cancel() {
                    wordToHtmlLocal(filePath);
                }
            });
        }
    }

    private void wordToHtmlLocal(String filePath) {
        // The Word-to-HTML conversion runs on an io thread.
        Observable.<String>create(e -> {
            WordUtil wordUtil = new WordUtil(filePath);
            e.onNext(wordUtil.getHtmlPath());
            e.onComplete();
        }).compose(RxSchedulersHelper.io_main()).subscribe(new ResponseSubscriber<String>() {
            @Override
            public void onSuccess(String htmlPath) {
                ((CustomWebview) webView).setOnLoadCompleteListener(() -> html2Pdf());
                webView.loadUrl("file:///" + htmlPath);
            }

            @Override
            public void onFail(int code, String errorMsg) {
                showLoading(false);
            }
        });
    }

    private void readTxt(String url) {
        showLoading(true);
        // The text is written into a uniquely named PDF in the temp directory, so repeated loads
        // never overwrite one another.
        Observable.<String>create(e -> {
            String tempDir = AppConstants.PATH.TEMP;
            String newFilePath = new File(tempDir, UUID.randomUUID().toString() + ".pdf").getAbsolutePath();
            PdfItextUtil itextUtil = new PdfItextUtil(newFilePath);
            itextUtil.addTxtFileToPdf(url);
            itextUtil.close();
            e.onNext(newFilePath);
            e.onComplete();
        }).compose(RxSchedulersHelper.io_main()).subscribe(new ResponseSubscriber<String>() {
            @Override
            public void onSuccess(String filePath) {
                // url now names the generated PDF, and readPdf then displays it.
                DocPrintDetailActivity.this.url = filePath;
                readPdf(filePath);
            }

            @Override
            public void onFail(int code, String errorMsg) {
                showLoading(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pdfView is null when initView returned early for a missing login, and the adapter is
        // null if nothing was loaded.
        if (ObjectUtils.isNotEmpty(pdfView) && ObjectUtils.isNotEmpty(pdfView.getAdapter())) {
            ((CustomPDFAdapter) pdfView.getAdapter()).close();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doc_print_detail;
    }

    /**
     * Installs a new adapter, resets to the first page, and labels the page-range button and the
     * hint with 1 to count. Any error from opening the file shows its message as a toast. The
     * overlay is hidden whether or not opening succeeded.
     */
    private void readPdf(String filePath) {
        showLoading(true);
        webView.setVisibility(View.INVISIBLE);
        pdfView.setVisibility(View.VISIBLE);
        try {
            CustomPDFAdapter pdfAdapter = new CustomPDFAdapter(this, filePath);
            PagerAdapter previous = pdfView.getAdapter();
            pdfView.setAdapter(pdfAdapter);
            // The document shown before (a re-render after a text size change) is closed.
            if (ObjectUtils.isNotEmpty(previous)) ((CustomPDFAdapter) previous).close();
            pdfView.setCurrentItem(0);
            btnSelectPage.setText(getString(R.string.custom_page) + "1-" + getMaxPage());
            textCurrentPage.setText(String.format(getString(R.string.page_hint), 1, getMaxPage()));
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(e.getMessage());
        }
        showLoading(false);
    }

    /**
     * Returns at once if a render is already running. Otherwise the WebView is written to a new
     * temp PDF, which becomes url and is shown by readPdf; on failure only the overlay is hidden.
     */
    final void html2Pdf() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        String savePdfPath = new File(AppConstants.PATH.TEMP, UUID.randomUUID().toString() + ".pdf").getAbsolutePath();
        WebUtils.printPDFFile(savePdfPath, webView, new WebUtils.OnLoadPdfListener() {
            @Override
            public void onSuccess() {
                isLoading = false;
                url = savePdfPath;
                LogUtils.e(url);
                readPdf(savePdfPath);
            }

            @Override
            public void onFail() {
                isLoading = false;
                showLoading(false);
            }
        });
    }

    /**
     * print() treats a visible overlay as busy, so every path that shows it must also hide it.
     */
    final void showLoading(boolean isShow) {
        viewLoading.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

}
