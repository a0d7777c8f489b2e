/*
 * Static shortcuts over the ARouter singleton: build returns a route Postcard, and navigation
 * builds it and opens it at once.
 */
package com.router;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

/**
 * 页面路由（ARouter）
 */
public class Router {

    public static Postcard build(String path) {
        return ARouter.getInstance().build(path);
    }

    public static void navigation(String path) {
        build(path).navigation();
    }
}
