// Stands in for the Baidu OCR SDK's OCR client (not served by any registry): recognition runs Debian's tesseract (chi_sim+eng) on the image.
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OCR {
    private static final String LANGUAGES = "chi_sim+eng";
    private static OCR instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OCR() {
    }

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    /** 本地识别不需要令牌：tesseract 可以运行即视为初始化成功 */
    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        // The Baidu SDK obtains its token from Baidu's server; here the call only checks that a
        // tesseract binary runs, then hands back an empty AccessToken.
        executor.execute(() -> {
            try {
                run("tesseract", "--version");
                deliver(() -> listener.onResult(new AccessToken()));
            } catch (Exception e) {
                deliver(() -> listener.onError(new OCRError("文字识别不可用: " + e.getMessage(), e)));
            }
        });
    }

    /** 识别图片中的文字，每个非空行是一个 WordSimple */
    public void recognizeGeneralBasic(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        // Recognition runs tesseract locally rather than sending the image to Baidu's service, and
        // each result entry is one trimmed, non-empty line of its output.
        executor.execute(() -> {
            try {
                // psm 1 = 先用 osd 判断朝向再分析版面，psm 3 = 只分析版面
                String psm = params.isDetectDirection() ? "1" : "3";
                List<String> lines = run("tesseract", params.getImageFile().getAbsolutePath(), "stdout",
                        "-l", LANGUAGES, "--psm", psm);
                List<WordSimple> words = new ArrayList<>();
                for (String line : lines) {
                    if (!line.trim().isEmpty()) {
                        words.add(new WordSimple(line.trim()));
                    }
                }
                deliver(() -> listener.onResult(new GeneralResult(words)));
            } catch (Exception e) {
                deliver(() -> listener.onError(new OCRError("识别失败: " + e.getMessage(), e)));
            }
        });
    }

    private void deliver(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static List<String> run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        int code = process.waitFor();
        if (code != 0) {
            throw new IllegalStateException(command[0] + " exited with " + code);
        }
        return lines;
    }
}
