/*
 * Reusable stream transformers: scheduler pairs for Observable and Flowable, and handleResult,
 * which unwraps the server envelope. handleResult emits data only for a successful response that
 * carries data. Otherwise it errors with a ResultException, which ResponseSubscriber turns into
 * onFail, and a token error also raises CoreApplication's invalid-token flag.
 */
package com.core.rxjava;

import com.core.CoreConstants;
import com.core.base.CoreApplication;
import com.core.http.response.CoreResponse;

import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 线程切换和返回结果处理
 */
public class RxSchedulersHelper {

    /**
     * io线程执行，主线程回调
     */
    public static <T> ObservableTransformer<T, T> io_main() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 同io_main，用于Flowable
     */
    public static <T> FlowableTransformer<T, T> iomain() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * io线程执行，io线程回调
     */
    public static <T> ObservableTransformer<T, T> io_io() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
    }

    /**
     * ret为0时取出data，否则以ResultException(ret, msg)交给ResponseSubscriber.onFail
     */
    public static <T> ObservableTransformer<CoreResponse<T>, T> handleResult() {
        return upstream -> upstream.flatMap(response -> {
            // A successful response without data falls through as well, because RxJava 2 cannot
            // emit null. It then fails with its header's ret and msg.
            if (response.isSuccess() && response.getData() != null) {
                return Observable.just(response.getData());
            }
            if (response.getHead() == null) {
                // With no header there is no code to report, so -1 is used, the same value as
                // ResponseSubscriber.NETWORK_ERROR.
                return Observable.error(new ResultException(-1, "数据异常"));
            }
            int ret = response.getHead().getRet();
            // token无效，下次请求前先刷新token
            if (ret == CoreConstants.REQUEST_RET.TOKEN_INVALID || ret == CoreConstants.REQUEST_RET.TOKEN_NULL) {
                CoreApplication.setTokenInvalid(true);
            }
            return Observable.error(new ResultException(ret, response.getHead().getMsg()));
        });
    }

    /**
     * 服务器返回的错误
     */
    public static class ResultException extends RuntimeException {
        /**
         * Kept apart from the message so onFail can branch on the code.
         */
        private final int ret;

        public ResultException(int ret, String msg) {
            super(msg);
            this.ret = ret;
        }

        public int getRet() {
            return ret;
        }
    }
}
