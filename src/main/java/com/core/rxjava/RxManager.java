/*
 * Collects disposables in one CompositeDisposable and ignores null. clear disposes everything
 * added so far, and the manager still accepts new ones afterwards.
 */
package com.core.rxjava;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 统一管理订阅，页面销毁时clear
 */
public class RxManager {
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public void add(Disposable disposable) {
        if (disposable != null) {
            compositeDisposable.add(disposable);
        }
    }

    public void clear() {
        compositeDisposable.clear();
    }
}
