/*
 * Tags the rows of a list with one of three states: loading, empty, or carrying data. Callers can
 * branch on the subclass type, and the two text states each carry a message string.
 */
package com.torvevel.lyprint.api;

import java.util.List;

/**
 * 列表加载状态：加载中、有数据、无数据
 */
public class ResponseBean {

    public static class LoadingBean extends ResponseBean {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public static class NoResponseBean extends ResponseBean {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Keeps the given list reference as is, without copying it; a null list stays null.
     */
    public static class DataResponseBean<T> extends ResponseBean {
        private final List<T> list;

        public DataResponseBean(List<T> list) {
            this.list = list;
        }

        public List<T> getList() {
            return list;
        }
    }
}
