/*
 * Pairs an icon resource id with a text; both are set only through the constructor and are read
 * through getters.
 */
package com.core.util.list;

/**
 * 空列表提示：图标和文案
 */
public class EmptyListBean {
    private int iconRes;
    private String text;

    public EmptyListBean(int iconRes, String text) {
        this.iconRes = iconRes;
        this.text = text;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getText() {
        return text;
    }
}
