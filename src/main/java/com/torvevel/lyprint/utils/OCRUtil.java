package com.torvevel.lyprint.utils;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.torvevel.lyprint.ApexmicApp;

import java.io.File;
import java.util.List;

/**
 * Singleton around the OCR SDK. The access token is requested from the constructor, and a request
 * made before it arrives is held and started when it does. If the token can't be had, the instance
 * is dropped, so the next getInstance() asks again.
 */
public class OCRUtil {

    private boolean isInit = false;
    private String filePath;
    private OnResultCallListener resultListener;

    static OCRUtil instance;

    public static OCRUtil getInstance() {
        if (instance == null) {
            synchronized (OCRUtil.class) {
                if (instance == null)
                    instance = new OCRUtil();
            }
        }
        return instance;
    }

    private OCRUtil() {
        init();
    }

    private void init() {
        OCR.getInstance(ApexmicApp.getInstance()).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                isInit = true;
                // Runs the request that discernTxt stored while the token was still pending.
                if (ObjectUtils.isNotEmpty(filePath) && ObjectUtils.isNotEmpty(resultListener))
                    start();
            }

            @Override
            public void onError(OCRError error) {
                // If the token can't be obtained, a waiting caller gets null, the same failure
                // signal that start() gives.
                if (ObjectUtils.isNotEmpty(resultListener))
                    resultListener.onResult(null);
                if (ObjectUtils.isNotEmpty(error))
                    ToastUtils.showShort(error.getMessage());
                instance = null;
            }
        }, ApexmicApp.getInstance());
    }

    /**
     * 识别图片中的文字
     *
     * @param filePath
     */
    public void discernTxt(String filePath, OnResultCallListener resultListener) {
        this.resultListener = resultListener;
        this.filePath = filePath;
        // Before the token arrives, or while a recognition runs, only the most recent path and
        // listener are kept, and each call replaces the last.
        if (!isInit) return;
        start();
    }

    private boolean isLoading = false;
    /**
     * 开始识别文字
     */
    private void start() {

        // Only one recognition runs at a time. A call made meanwhile shows a toast and waits in
        // the fields until this one ends.
        if (isLoading) {
            ToastUtils.showShort("识别中...");
            return;
        }
        isLoading = true;
        // The running request keeps its own listener, so a later call can't take its result.
        OnResultCallListener resultListener = this.resultListener;
        GeneralBasicParams params = new GeneralBasicParams();
        params.setDetectDirection(true);
        params.setImageFile(new File(filePath));
        this.resultListener = null;
        filePath = null;
        OCR.getInstance(ApexmicApp.getInstance()).recognizeGeneralBasic(params, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {

                if (ObjectUtils.isNotEmpty(resultListener)) {
                    List<? extends WordSimple> wordlist = result.getWordList();
                    if (ObjectUtils.isEmpty(wordlist)) {
                        // An empty string means no text was found. Null is kept for errors.
                        resultListener.onResult("");
                    } else {
                        StringBuilder sb = new StringBuilder();
                        int size = wordlist.size();
                        int i = 0;
                        // Lines are joined with "\r\n" and there is none after the last, so
                        // ["a","b"] becomes "a\r\nb".
                        int lastIndex = wordlist.size() - 1;
                        while (i < size) {
                            WordSimple wordSimple = wordlist.get(i);
                            sb.append(wordSimple.getWords());
                            if (i < lastIndex)
                                sb.append("\r\n");
                            i++;
                        }
                        resultListener.onResult(sb.toString());
                    }
                }
                // isLoading is reset on both outcomes, and a call made meanwhile starts now.
                isLoading = false;
                if (ObjectUtils.isNotEmpty(filePath))
                    start();
            }

            @Override
            public void onError(OCRError error) {
                if (ObjectUtils.isNotEmpty(resultListener))
                    resultListener.onResult(null);
                if (ObjectUtils.isNotEmpty(error))
                    ToastUtils.showShort(error.getMessage());

                isLoading = false;
                if (ObjectUtils.isNotEmpty(filePath))
                    start();
            }
        });
    }

    public interface OnResultCallListener {
        void onResult(String result);
    }
}
