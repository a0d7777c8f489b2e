/*
 * Sets one listener on several views and returns one Disposable per view, in the same order as the
 * input.
 */
package com.core.rxjava;

import android.view.View;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

/**
 * 设置点击，每次点击都转给listener.onClick；返回的Disposable取消时移除点击监听
 */
public class RxViewHelper {

    /**
     * @param views 为null的view跳过
     */
    public static Disposable[] setRxViewClicks(View.OnClickListener listener, View... views) {
        Disposable[] disposables = new Disposable[views.length];
        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            if (view == null) {
                // A null view still gets an already-disposed entry, so indexes stay aligned and
                // disposing every entry does nothing harmful.
                disposables[i] = Disposables.disposed();
                continue;
            }
            view.setOnClickListener(listener);
            // Disposing clears whatever click listener the view has at that moment, including one
            // set later by other code.
            disposables[i] = Disposables.fromAction(() -> view.setOnClickListener(null));
        }
        return disposables;
    }
}
