/*
 * Wraps the shared hwangjr bus with a set of registered objects. register and unregister reach the
 * bus only on a first add or an actual removal.
 */
package com.core.rxjava;

import com.hwangjr.rxbus.Bus;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 事件总线（hwangjr RxBus），订阅者用 @Subscribe(tags = {@Tag("TAG")}) 接收
 * 重复注册、未注册就注销都不报错
 */
public class RxBus {
    /**
     * Weak keys mean this set alone never keeps a subscriber alive, and the synchronized wrapper
     * allows calls from any thread.
     */
    private static final Set<Object> registered = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private static Bus bus() {
        return com.hwangjr.rxbus.RxBus.get();
    }

    public static void register(Object object) {
        if (registered.add(object)) {
            bus().register(object);
        }
    }

    public static void unregister(Object object) {
        if (registered.remove(object)) {
            bus().unregister(object);
        }
    }

    public static boolean isRegister(Object object) {
        return registered.contains(object);
    }

    public static void post(String tag, Object event) {
        bus().post(tag, event);
    }

    /**
     * 只有tag的事件，以空字符串发给该tag的String订阅者
     */
    public static void post(String tag) {
        post(tag, "");
    }
}
