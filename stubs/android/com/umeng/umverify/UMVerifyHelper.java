// Stand-in for Umeng one-key login (UMVerify): the carrier environment is never available, so each token request fails.
package com.umeng.umverify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.view.UMAuthRegisterXmlConfig;
import com.umeng.umverify.view.UMAuthUIConfig;

/**
 * No SIM or carrier gateway is reachable here: getLoginToken and checkEnvAvailable answer
 * onTokenFailed with code 600007 on the main thread, as the SDK's callbacks arrive later.
 */
public class UMVerifyHelper {
    public static final String CODE_NO_SIM = "600007";

    private UMTokenResultListener listener;

    private UMVerifyHelper(UMTokenResultListener listener) {
        this.listener = listener;
    }

    public static UMVerifyHelper getInstance(Context context, UMTokenResultListener listener) {
        return new UMVerifyHelper(listener);
    }

    public void setAuthSDKInfo(String secret) {
    }

    public void setAuthListener(UMTokenResultListener listener) {
        this.listener = listener;
    }

    public void getLoginToken(Context context, int timeout) {
        fail("未检测到sim卡");
    }

    public void checkEnvAvailable(int type) {
        fail("未检测到sim卡");
    }

    private void fail(String msg) {
        final String ret = "{\"code\":\"" + CODE_NO_SIM + "\",\"msg\":\"" + msg + "\"}";
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onTokenFailed(ret);
        });
    }

    public void hideLoginLoading() {
    }

    // The auth page never shows here, so its layout and look are not kept and there is nothing to close.
    public void quitLoginPage() {
    }

    public void addAuthRegisterXmlConfig(UMAuthRegisterXmlConfig config) {
    }

    public void removeAuthRegisterXmlConfig() {
    }

    public void removeAuthRegisterViewConfig() {
    }

    public void setAuthUIConfig(UMAuthUIConfig config) {
    }
}
