/*
 * Browses web pages in a WebView and prints either a snapshot of the visible content or the whole
 * page. The search box accepts an http or https address, and anything else is sent as a search
 * query. The back and forward buttons follow the WebView's history and are dimmed when a direction
 * is unavailable. The print button opens a popup offering the current page or all pages: the
 * current page is captured as a bitmap and saved, while all pages go through WebUtils to a
 * temporary PDF that WordUtil turns into image files. Both paths end by routing the produced file
 * paths to /app/printview.
 */
package com.torvevel.lyprint.ui.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxSchedulersHelper;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.utils.WebUtils;
import com.torvevel.lyprint.utils.WordUtil;
import com.torvevel.lyprint.widget.FontSizeSettingDialog;
import com.router.Router;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 网页打印
 */
@Route(path = "/app/webprint")
public class WebPrintActivity extends CoreActivity implements View.OnClickListener{

    private WebView webView;
    private View layoutContent;
    private View titleLeft;
    private EditText editSearch;
    private View viewClear;
    private TextView textSearch;
    private ImageButton btnPrevious;
    private ImageButton btnNext;
    private ImageButton btn_print,btn_text_size;
    private FontSizeSettingDialog fontSizeSettingDialog;

    /**
     * Page-range popup, built on first use by showPopWindow and reused afterwards; printWeb and
     * onDestroy dismiss it.
     */
    private PopupWindow popupWindow;

    /**
     * Start address taken from the "url" extra; it is empty when the key is missing.
     */
    private String url;

    @Override
    public void initView() {
        titleLeft = findViewById(R.id.title_left);
        editSearch = findViewById(R.id.edit_search);
        viewClear = findViewById(R.id.view_clear);
        textSearch = findViewById(R.id.text_search);
        btnPrevious = findViewById(R.id.btn_previous);
        btnNext = findViewById(R.id.btn_next);
        btn_print = findViewById(R.id.btn_print);
        btn_text_size = findViewById(R.id.btn_text_size);
        webView = findViewById(R.id.webView);
        layoutContent = findViewById(R.id.layout_content);

        WebUtils.initWebview(webView);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Back and forward availability is refreshed each time a load reaches 100%, so the
                // buttons also follow navigation started from links inside the page.
                if (newProgress >= 100) {
                            refreshPagingBtnStatus();
                        }
            }
        });
        // The URI input type and the search IME action let the keyboard submit the box with its
        // search key.
        editSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        editSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    @Override
    protected void setListener() {
        super.setListener();
        RxViewHelper.setRxViewClicks(this,titleLeft,textSearch,viewClear,btnPrevious,btnNext,btn_print,btn_text_size);
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
                // Both the search and the done actions trigger search; returning false leaves the
                // event to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    search();
                }
                return false;
        });
    }


    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            url = bundle.getString("url","");
            // The box shows the start address with the cursor placed after its last character.
            editSearch.setText(url);
            editSearch.setSelection(url.length());
            webView.loadUrl(url);
        }

    }

    @Override
    public void onClick(View view) {
        // text_all_page and text_current_page live in the popup's content view, which registers
        // this activity as its click listener.
        switch (view.getId()){
            case R.id.btn_next:
                pageForword();
                break;
            case R.id.btn_previous:
                pageBack();
                break;
            case R.id.btn_print:
                showPopWindow();
                break;
            case R.id.btn_text_size:
                showFontSizeSettingDialog();
                break;
            case R.id.text_all_page:
                printWeb(true);
                break;
            case R.id.text_current_page:
                printWeb(false);
                break;
            case R.id.text_search:
                search();
                break;
            case R.id.title_left:
                finish();
                break;
            case R.id.view_clear:
                // Clearing empties only the box; the loaded page stays.
                editSearch.setText("");
                break;
        }
    }

    /**
     * 显示字体大小设置对话框
     */
    private void showFontSizeSettingDialog() {
        if(ObjectUtils.isEmpty(fontSizeSettingDialog)){
            fontSizeSettingDialog = new FontSizeSettingDialog(this);
            fontSizeSettingDialog.setResultCallback(offset -> {
                // The text zoom is a percentage built on a fixed 100. Each step is 10%, so an
                // offset of 2 gives 120 and -1 gives 90.
                int textZoom = 100+offset*10;
                webView.getSettings().setTextZoom(textZoom);
            });
        }
        fontSizeSettingDialog.show();
    }

    /**
     * 显示打印范围选择弹框
     */
    private void showPopWindow() {
        // The button's screen position is read on every call, while the popup itself is built only
        // once.
        int[] location = new int[2];
        btn_print.getLocationOnScreen(location);
        if (ObjectUtils.isEmpty(popupWindow)) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View contentView = layoutInflater.inflate(R.layout.pop_web_page_select, null);
            contentView.findViewById(R.id.text_all_page).setOnClickListener(this);
            contentView.findViewById(R.id.text_current_page).setOnClickListener(this);
            // The content view takes focus and the popup is focusable, so the back key reaches the
            // key listener below, which dismisses the popup and consumes the event.
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(false);
            contentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        popupWindow.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
        // Shown with BOTTOM gravity: x is the button's left edge moved 150dp to the left, and y is
        // 55dp up from the bottom edge.
        popupWindow.showAtLocation(btn_print,
                Gravity.BOTTOM, location[0] - SizeUtils.dp2px(150), SizeUtils.dp2px(55));
    }

    /**
     * 打印网页
     * @param printAll  是否是打印全部页
     */
    private void printWeb(final boolean printAll){
        if(ObjectUtils.isNotEmpty(popupWindow)){
            popupWindow.dismiss();
        }
        // Each print gets a fresh PDF path in AppConstants.PATH.TEMP named by a random UUID, so
        // runs do not overwrite one another's file.
        final String pdfFile = new File(AppConstants.PATH.TEMP, UUID.randomUUID().toString()+".pdf").getAbsolutePath();
        showProgress("正在生成图片",false);
        // layoutContent is captured on the calling thread before branching; only the current-page
        // path uses this bitmap.
        final Bitmap bitmap = CoreUtil.BitmapUtil.getViewBitmap(layoutContent);
        if(!printAll){
            Observable.create((ObservableOnSubscribe<String>) emitter -> {
                // Only the saved file path is emitted, and it is then passed on as both "pic" and
                // "srcUrl".
                emitter.onNext(CoreUtil.saveBitmap(bitmap));
                emitter.onComplete();
            }).compose(RxSchedulersHelper.io_main())
                    .subscribe(new ResponseSubscriber<String>() {
                        @Override
                        public void onSuccess(String data) {
                            dismissProgress();
                            Router.build("/app/printview")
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
        }else{
            // This branch runs only when printAll is true, so page ends as -1 before it reaches
            // printPDFFile.
            int page = 1;
            if(printAll){
                page = -1;
            }
            WebUtils.printPDFFile(page,pdfFile,webView, new WebUtils.OnLoadPdfListener() {
                @Override
                public void onSuccess() {
                    // The PDF written by WebUtils is split into images by pdf2Pics, which also
                    // closes the progress dialog.
                    pdf2Pics(pdfFile);
                }

                @Override
                public void onFail() {
                    // On PDF failure, the dialog closes without a message.
                    dismissProgress();
                }
            });
        }
    }

    /**
     * pdf转图片
     * @param originPdf
     */
    private void pdf2Pics(String originPdf){
        Observable<ArrayList<String>> observable = Observable.create(emitter -> {
            // Converts the PDF with the arguments 0 and -1 and emits the list of image paths it
            // produced.
            emitter.onNext(WordUtil.pdfToBitmap(originPdf,0,-1));
            emitter.onComplete();
        });
        observable.compose(RxSchedulersHelper.io_main()).subscribe(new ResponseSubscriber<ArrayList<String>>() {
            @Override
            public void onSuccess(ArrayList<String> data) {
                dismissProgress();
                // A null or empty list counts as failure and shows the same toast as an error. On
                // success, the images go as "pics" and the PDF path as "srcUrl".
                if(ObjectUtils.isNotEmpty(data)){
                    Router.build("/app/printview")
                            .withStringArrayList("pics", data)
                            .withString("srcUrl", originPdf)
                            .navigation();
                }else{
                    ToastUtils.showShort("图片生成失败");
                }
            }

            @Override
            public void onFail(int errCode, String errorMsg) {
                dismissProgress();
                ToastUtils.showShort("图片生成失败");
            }
        });
    }

    /**
     * 搜索
     */
    private void search(){
        String urlStr = editSearch.getText().toString();
        if(!urlStr.startsWith("http://") && !urlStr.startsWith("https://")){
            urlStr = "http://www.baidu.com/s?wd="+Uri.encode(urlStr);
        }
        webView.loadUrl(urlStr);
    }

    /**
     * 刷新前进后退按钮状态
     */
    private void refreshPagingBtnStatus() {
        // Unavailable directions are dimmed to 30% opacity but stay clickable; pageBack and
        // pageForword check availability themselves.
        btnPrevious.setAlpha(webView.canGoBack() ? 1f : 0.3f);
        btnNext.setAlpha(webView.canGoForward() ? 1f : 0.3f);
    }

    private void pageBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
        // Refreshed right away here, and again when the new page reaches 100% in
        // onProgressChanged.
        refreshPagingBtnStatus();
    }

    private void pageForword() {
        if (webView.canGoForward()) {
            webView.goForward();
        }
        refreshPagingBtnStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The popup, if it was ever created, is dismissed and the WebView destroyed before the
        // base class tears down the activity.
        if (ObjectUtils.isNotEmpty(popupWindow)) popupWindow.dismiss();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_print;
    }
}
