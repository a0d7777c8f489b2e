/*
 * Shows an oral-calculation worksheet, rendered by a bundled HTML page in a WebView, and lets the
 * user adjust and print it. init builds the page URL from intent extras, and the native controls
 * never reload the page afterwards. Column layout, title mode, font size and a fresh loadDataKey
 * all reach the page as JavaScript calls made by notifyWeb. The print button renders the WebView
 * to a PDF in the temp directory and then opens the print preview route with that file.
 */
package com.torvevel.lyprint.ui.study;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ObjectUtils;
import com.core.base.CoreActivity;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxViewHelper;
import com.core.widget.TitleBar;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.utils.WebUtils;
import com.torvevel.lyprint.widget.FontSizeSettingDialog;
import com.torvevel.lyprint.widget.TypeSettingDialog;
import com.router.Router;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * @desc  口算详情
 */
@Route(path = "/app/calculationdetail")
public class CalculationDetailActivity extends CoreActivity implements View.OnClickListener {
    private TitleBar titleBar;

    private String num;
    private String id;
    private int column;
    //0简化  1显示所有
    private int showTitle=1;
    /**
     * Sent to the page only in the initial URL; font changes from the dialog are forwarded by
     * notifyWeb without updating this field.
     */
    private int fontDiff = 0;

    private WebView webview;

    private View textColumnSet,textFontsizeSet,textChange;
    private TextView textColumn;

    private TypeSettingDialog typeSettingDialog;
    private FontSizeSettingDialog fontSizeSettingDialog;


    @Override
    protected void onDestroy() {
        RxBus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initView() {
        super.initView();
        titleBar=findViewById(R.id.title_bar);
        webview=findViewById(R.id.webView);
        webview=WebUtils.initWebview(webview);

        textColumnSet=findViewById(R.id.text_column_set);
        textColumn=findViewById(R.id.text_column);
        textFontsizeSet=findViewById(R.id.text_fontsize_set);
        textChange=findViewById(R.id.text_change);

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // This relies on initView having already assigned textColumn and webview. With no extras
        // at all, nothing is loaded and the WebView stays empty.
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            num=bundle.getString("num","30");
            id=bundle.getString("id","");
            // Defaults apply per missing key: num 30, id empty, column 3. The column extra is a
            // string, and Integer.valueOf throws NumberFormatException if it is not a whole
            // number.
            column=Integer.valueOf(bundle.getString("column","3"));
            textColumn.setText(column+"列");
            // With every default the route ends in ?num=30&id=&column=3&fontDiff=0&showTitle=1.
            webview.loadUrl("file:///android_asset/index.html#pages/study/pages/oral-calculation/pages/detail/index?num="+num+"&id="+id+"&column="+column+"&fontDiff="+fontDiff+"&showTitle="+showTitle);
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Clicks on these five views, including both sides of the title bar, are delivered to
        // onClick with this activity as the listener.
        RxViewHelper.setRxViewClicks(this,titleBar.getLeftView(),titleBar.getRightView(),textColumnSet,textFontsizeSet,textChange);
    }

    public void notifyWeb(String key,Object value){
        // Strings are wrapped in single quotes so they reach JavaScript as string literals, and
        // numbers are inserted as they are. Example: notifyWeb("column", 4) runs
        // window.piui.triggerHandler('changeUI','column',4), while notifyWeb("loadDataKey", "ab")
        // passes 'ab'.
        if(value instanceof String){
            value="'"+value.toString()+"'";
        }
        // The lambda needs an effectively final variable, and value was reassigned above, so it is
        // copied here.
        Object scriptValue = value;
        // WebView calls must run on the main thread, so the script is posted there whichever
        // thread notifyWeb was called from.
        runOnUiThread(() -> {
            String script =String.format(Locale.getDefault(),"javascript: window.piui.triggerHandler('changeUI','%s',"+ scriptValue+");", key);
            // evaluateJavascript exists from API 19; older versions run the script by loading it
            // as a javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webview.evaluateJavascript(script,null);
            } else {
                webview.loadUrl(script);
            }
        });
    }

    private void showTypeSettingDialog(){
        // The dialog and its callback are created once and reused on later clicks, so the callback
        // is registered only a single time.
        if(ObjectUtils.isEmpty(typeSettingDialog)){
            typeSettingDialog=new TypeSettingDialog(this);
            typeSettingDialog.setResultCallback((mode, column) -> {
                this.column=column;
                // Any mode other than "all" gives 0. showTitle is sent before column, and the
                // label is updated after both.
                showTitle="all".equals(mode)?1:0;
                notifyWeb("showTitle",showTitle);
                notifyWeb("column",column);
                textColumn.setText(column+"列");
            });
        }
        typeSettingDialog.show();
    }

    private void showFontSizeSettingDialog(){
        if(ObjectUtils.isEmpty(fontSizeSettingDialog)){
            fontSizeSettingDialog=new FontSizeSettingDialog(this);
            fontSizeSettingDialog.setResultCallback(value -> notifyWeb("fontDiff",value));
        }
        fontSizeSettingDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                print();
                break;

            case R.id.text_column_set:
                showTypeSettingDialog();
                break;

            case R.id.text_fontsize_set:
                showFontSizeSettingDialog();
                break;

            case R.id.text_change:
                // A new random UUID on each press makes sure the page receives a value different
                // from the previous one for this key.
                notifyWeb("loadDataKey", UUID.randomUUID().toString());
                break;


        }
    }

    private void print(){
        // A random file name keeps each print from overwriting an earlier PDF in the temp
        // directory.
        String pdfFile=new File(AppConstants.PATH.TEMP,UUID.randomUUID().toString()+".pdf").getAbsolutePath();
        showProgress("加载中");
        // The progress indicator stays up until one of the two callbacks dismisses it. On success
        // the same path is passed as both filePath and srcUrl; on failure nothing further happens.
        WebUtils.printPDFFile(-1, pdfFile, webview, new WebUtils.OnLoadPdfListener() {
            @Override
            public void onSuccess() {
                dismissProgress();
                Router.build("/app/printview").withString("filePath",pdfFile).withString("srcUrl",pdfFile).navigation();
            }

            @Override
            public void onFail() {
                dismissProgress();
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_calculation_detail;
    }
}
