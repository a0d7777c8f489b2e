/*
 * Observer base that passes each emitted value to onSuccess and turns each error into a code and
 * message for onFail.
 */
package com.core.http;

import com.blankj.utilcode.util.LogUtils;
import com.core.rxjava.RxSchedulersHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 请求回调：成功走onSuccess，失败走onFail（服务器返回的ret/msg，或网络异常-1）
 * 同一实例可多次订阅
 */
public abstract class ResponseSubscriber<T> implements Observer<T> {
    public static final int NETWORK_ERROR = -1;

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.e(e);
        // Server errors raised by handleResult keep their own ret and msg. Any other throwable,
        // such as a timeout, becomes NETWORK_ERROR with a fixed message.
        if (e instanceof RxSchedulersHelper.ResultException) {
            RxSchedulersHelper.ResultException resultException = (RxSchedulersHelper.ResultException) e;
            onFail(resultException.getRet(), resultException.getMessage());
        } else {
            onFail(NETWORK_ERROR, "网络异常，请检查网络连接");
        }
    }

    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T data);

    public abstract void onFail(int code, String msg);
}
